/*
 * Builds the settings screen from a bound scroll form. onViewCreated hides the form until the
 * parental check passes, then starts one coroutine per spinner that reads the stored value,
 * selects it and only then attaches a listener that saves each new pick. Clickable rows open
 * dialogs for OpenSubtitles login, hiding or locking categories, the PIN and licence activation.
 * The dialog helpers work together: createFocusableCheckList writes each toggle into a shared
 * BooleanArray that the Save button later reads. styleDialogButtons and installDialogJumpToSave
 * look up buttons that exist only once the dialog is shown. The binding exists only between
 * onCreateView and onDestroyView.
 */
package com.vallador.player.ui.settings

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import app.ui.binding.ScrollFormBinding
import com.vallador.player.BuildConfig
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.api.OpenSubtitlesApi
import com.vallador.player.data.repository.LicenseRepository
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.data.repository.PreferencesRepository
import com.vallador.player.data.repository.Result
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.parental.ParentalGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Engine spinner entries, in the order of R.array.player_engines. */
private val ENGINES = listOf("auto", "exo", "vlc")

/**
 * Maps a spinner position to an engine name, and any position outside the list falls back to
 * "auto". For example, 1 gives "exo", while -1 or 3 gives "auto".
 */
internal fun indexToEngine(pos: Int): String = ENGINES.getOrElse(pos) { "auto" }

/**
 * Maps an engine name back to its position, and an unknown name gives -1, which is raised to 0
 * ("auto"). For example, "vlc" gives 2 and "mpv" gives 0.
 */
internal fun engineToIndex(engine: String): Int = ENGINES.indexOf(engine).coerceAtLeast(0)

/**
 * Settings screen, opened by HomeFragment.openContent("settings"). Each spinner shows its stored value
 * before its listener is attached: a listener attached earlier would store entry 0 on the first layout.
 */
class SettingsFragment : Fragment() {

    // Obtained on first use, which happens in onViewCreated, through prefsInitializer.
    val prefs: PreferencesRepository by lazy(prefsInitializer)
    // HomeViewModel is created lazily through createViewModelLazy with the given store, extras and
    // factory producers; it is first touched in showHideCategoriesDialog.
    val viewModel: HomeViewModel by createViewModelLazy(
        HomeViewModel::class,
        ActivityViewModelStoreProvider(this),
        ActivityCreationExtrasProvider(null, this),
        ActivityViewModelFactoryProvider(this)
    )
    // Built from the application context on first use; requireContext means the fragment must be
    // attached by then.
    val licenseRepo: LicenseRepository by lazy { LicenseRepository(requireContext().applicationContext) }

    // Non-null only while the view exists; code that may run after onDestroyView reads it with ?.
    // instead of asserting.
    private var _binding: ScrollFormBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        val binding = ScrollFormBinding.inflate(inflater, container, false)
        _binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = _binding ?: return
        // Work launched here is cancelled when the view is destroyed, so a spinner coroutine that
        // is still loading never touches a dead view.
        val scope = viewLifecycleOwner.lifecycleScope

        // Locked settings show only after the PIN (or inside the parental session).
        b.root.visibility = View.INVISIBLE
        // If the PIN is never entered, the form stays INVISIBLE, keeping its layout while showing
        // nothing.
        scope.launch {
            if (ParentalControlRepository().isSettingsLocked()) {
                with(ParentalGate) {
                    requireUnlocked("Parental PIN", "Enter PIN to open settings") { b.root.visibility = View.VISIBLE }
                }
            } else {
                b.root.visibility = View.VISIBLE
            }
        }

        scope.launch {
            BufferSizeInitializer(b.formSpinner1, this@SettingsFragment)(this)
            b.formSpinner1.onItemSelectedListener = onPick { pos -> BufferSizeSaver(this@SettingsFragment, pos)() }
        }
        scope.launch {
            // Only "m3u8" selects entry 1; any other stored format, including an unset one,
            // selects entry 0.
            b.formSpinner2.setSelection(if (prefs.getStreamFormat() == "m3u8") 1 else 0)
            b.formSpinner2.onItemSelectedListener = onPick { pos -> applyStreamFormat(pos) }
        }
        // Live and catch-up pass repository functions directly, while VOD and series wrap getter
        // and setter objects in lambdas; each call launches its own load-then-listen coroutine.
        setupEngineSpinner(b.formSpinner3, prefs.loadLivePlayerEngine, prefs.saveLivePlayerEngine)
        setupEngineSpinner(b.formSpinner4, prefs.loadCatchupPlayerEngine, prefs.saveCatchupPlayerEngine)
        setupEngineSpinner(b.formSpinner5, { VodPlayerEngineGetter(prefs)() }, { VodPlayerEngineSetter(prefs)(it) })
        setupEngineSpinner(b.formSpinner6, { SeriesPlayerEngineGetter(prefs)() }, { SeriesPlayerEngineSetter(prefs)(it) })
        scope.launch {
            SubtitleSizeInitializer(b.formSpinner7, this@SettingsFragment)(this)
            b.formSpinner7.onItemSelectedListener = onPick { pos -> SubtitleSizeSaver(this@SettingsFragment, pos)(this) }
        }
        scope.launch {
            SubtitleColorInitializer(b.formSpinner8, this@SettingsFragment)(this)
            b.formSpinner8.onItemSelectedListener = onPick { pos -> SubtitleColorSaver(this@SettingsFragment, pos)(this) }
        }
        scope.launch {
            SubtitleBgInitializer(b.formSpinner9, this@SettingsFragment)(this)
            b.formSpinner9.onItemSelectedListener = onPick { pos -> SubtitleBgSaver(this@SettingsFragment, pos)(this) }
        }
        scope.launch {
            // Codes and names are paired by index; zip stops at the shorter array, so extra
            // entries in either one are dropped.
            val languages = resources.getStringArray(R.array.subtitle_language_codes)
                .zip(resources.getStringArray(R.array.subtitle_language_names))
            val stored = prefs.getSubtitleLanguage()
            // A stored code that is not in the list gives -1 from indexOfFirst, which is raised to
            // 0, so the first language is shown.
            b.formSpinner10.setSelection(languages.indexOfFirst { it.first == stored }.coerceAtLeast(0))
            b.formSpinner10.onItemSelectedListener = SubtitleLanguageListener(languages, this@SettingsFragment)
        }
        scope.launch {
            // The array is boxed to Array<Int> so that indexOf can search it for the stored Int
            // offset.
            val offsets = resources.getIntArray(R.array.epg_offset_minutes).toTypedArray()
            val stored = offsets.indexOf(prefs.getEpgTimeOffsetMinutes())
            // A stored offset missing from the list selects the 0-minute entry instead. For
            // example, a stored 90 with offsets -60, 0 and 60 selects index 1.
            b.formSpinner11.setSelection(if (stored >= 0) stored else offsets.indexOf(0))
            b.formSpinner11.onItemSelectedListener = EpgOffsetListener(offsets, this@SettingsFragment)
        }

        // OpenSubtitles: formText1 is the status in the login row, rowLayout13 the logout row.
        scope.launch { updateOpenSubsUi(b.formText1, b.rowLayout13) }
        // The status text and logout row are passed along so that a successful login can update
        // them.
        b.rowLayout12.setOnClickListener { showOpenSubsLoginDialog(b.formText1, b.rowLayout13) }
        b.rowLayout13.setOnClickListener {
            // Launched in the fragment's lifecycleScope rather than the view's, so the logout
            // keeps running until the fragment itself is destroyed.
            lifecycleScope.launch { OpenSubsLogoutAction(this@SettingsFragment, b.formText1, b.rowLayout13)() }
        }

        b.rowLayout14.setOnClickListener { showHideCategoriesDialog("live", "Live TV") }
        b.rowLayout15.setOnClickListener { showHideCategoriesDialog("vod", "Movie") }
        b.rowLayout16.setOnClickListener { showHideCategoriesDialog("series", "Series") }

        // Parental control: formText2 is the settings-lock label.
        b.rowLayout17.setOnClickListener { with(ParentalGate) { setOrChangePin() } }
        // Collection suspends for as long as the view scope lives, so the label follows every
        // change of the lock state.
        scope.launch { SettingsLockLabelObserver(b.formText2)() }
        b.rowLayout18.setOnClickListener { lifecycleScope.launch { SettingsLockToggle(this@SettingsFragment)() } }
        b.rowLayout19.setOnClickListener { lifecycleScope.launch { LockCategoriesDialog(this@SettingsFragment, "live", "Live TV").show() } }
        b.rowLayout20.setOnClickListener { lifecycleScope.launch { LockCategoriesDialog(this@SettingsFragment, "vod", "Movie").show() } }
        b.rowLayout21.setOnClickListener { lifecycleScope.launch { LockCategoriesDialog(this@SettingsFragment, "series", "Series").show() } }

        b.rowLayout22.setOnClickListener { lifecycleScope.launch { FavouritesClearer(this@SettingsFragment)() } }

        // The status row is filled once, synchronously, from the current licence state.
        showLicenseStatus()
        b.rowLayout23.setOnClickListener { showLicenseActivationDialog() }
        b.formText4.text = "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding views after they are destroyed;
        // later status updates then do nothing.
        _binding = null
    }

    // Each pick launches a coroutine in the fragment's lifecycleScope. The CoroutineScope receiver
    // lets the savers be handed that scope as this.
    private fun onPick(save: suspend CoroutineScope.(Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            lifecycleScope.launch { save(pos) }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }

    // Selection is set before the listener is attached, so the initial selection is not written
    // back as a user choice.
    private fun setupEngineSpinner(spinner: Spinner, load: suspend () -> String, save: suspend (String) -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            spinner.setSelection(engineToIndex(load()))
            spinner.onItemSelectedListener = EngineSpinnerListener(this@SettingsFragment, save)
        }
    }

    private fun showLicenseStatus() {
        val state = licenseRepo.state
        // Does nothing once the binding is gone.
        _binding?.formText3?.text = "Licence activation\n${state.licenseStatus} · ${state.trialStatus}"
    }

    /** Device identity and statuses; the button asks the licence server again (activateLicense). */
    fun showLicenseActivationDialog() {
        // Refreshes the status row first, so the row and the dialog show the same state.
        showLicenseStatus()
        val state = licenseRepo.state
        val message = licenseRepo.savedAccessDecision.message + "\n\n" +
            "${state.trialStatus}\n${state.licenseStatus}\n\n" +
            "Device ID:   ${state.deviceId}\nDevice Key:  ${state.deviceKey}\n\n" +
            licenseRepo.activationDiagnosticsText
        val dialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle("Licence activation")
            .setMessage(message)
            .setPositiveButton("Refresh licence", null)
            .setNegativeButton("Close", null)
            .create()
        // Set after show, so the button does not dismiss the dialog before the server answers.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The dialog is passed to activateLicense, which runs in the fragment's
                // lifecycleScope.
                lifecycleScope.launch { activateLicense(dialog) }
            }
        }
        dialog.show()
        styleDialogButtons(dialog)
    }

    private fun showOpenSubsLoginDialog(tvStatus: TextView, btnLogout: LinearLayout) {
        val ctx = requireContext()
        val username = EditText(ctx).apply { hint = "Username"; isSingleLine = true }
        val password = EditText(ctx).apply {
            hint = "Password"
            isSingleLine = true
            // This variation masks the password as it is typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(username)
            addView(password)
        }
        val dialog = AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
            .setTitle("OpenSubtitles login")
            .setView(form)
            .setPositiveButton("Log in", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Only the username is trimmed; spaces in the password are kept as part of it.
                val user = username.text.toString().trim()
                val pass = password.text.toString()
                lifecycleScope.launch {
                    // The login runs on the IO dispatcher, and runCatching turns a thrown
                    // exception into a failed result. A null return is treated as a failure too.
                    val result = withContext(Dispatchers.IO) { runCatching { OpenSubtitlesApi.login(user, pass) } }
                    val login = result.getOrNull()
                    if (login != null) {
                        // The dialog closes only on success; on failure it stays open with the
                        // entered text so the user can try again.
                        dialog.dismiss()
                        OpenSubsLoginSave(this@SettingsFragment, user, login, tvStatus, btnLogout).execute()
                    } else {
                        // Adds ": message" only when there is an exception with a message. For
                        // example, a timeout reading "timeout" gives "OpenSubtitles login failed:
                        // timeout", and a null result gives just "OpenSubtitles login failed".
                        val why = result.exceptionOrNull()?.message?.let { ": $it" }.orEmpty()
                        Toast.makeText(ctx, "OpenSubtitles login failed$why", Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Runs in the show listener, after the dialog is laid out, so the focus request takes
            // effect.
            username.requestFocus()
        }
        dialog.show()
        styleDialogButtons(dialog)
    }

    /** Check list of a section's categories; checked = hidden. Save goes to applyCategoryVisibility. */
    fun showHideCategoriesDialog(section: String, sectionTitle: String) {
        lifecycleScope.launch {
            // Without a repository the dialog is silently not shown.
            val repo = viewModel.repo ?: return@launch
            // An unknown section or a failed fetch gives null, which leads to the toast below.
            val categories = when (section) {
                "live" -> (repo.getLiveCategories() as? Result.Success)?.data
                "vod" -> (repo.getVodCategories() as? Result.Success)?.data
                "series" -> (repo.getSeriesCategories() as? Result.Success)?.data
                else -> null
            }
            if (categories.isNullOrEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.no_categories_found), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // first() takes a single snapshot of the hidden ids; the dialog does not follow later
            // changes.
            val hiddenIds = XStreamApp.instance.hiddenCategoryDao.getHiddenIds(section).first().toSet()
            val names = categories.map { it.categoryName }.toTypedArray()
            // This array is shared: the check boxes write into it and the Save callback reads it,
            // alongside the original hiddenIds.
            val checked = categories.map { it.categoryId in hiddenIds }.toBooleanArray()
            val (list, checkBoxes) = createFocusableCheckList(names, checked)
            val dialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle("Hide $sectionTitle Categories")
                .setView(list)
                .setPositiveButton("Save") { _, _ ->
                    lifecycleScope.launch { applyCategoryVisibility(categories, hiddenIds, checked, section) }
                }
                .setNegativeButton("Cancel", null)
                .show()
            styleDialogButtons(dialog)
            installDialogJumpToSave(dialog, checkBoxes)
            // post delays the focus request until the list has been laid out; an empty list skips
            // it.
            checkBoxes.firstOrNull()?.post { checkBoxes.firstOrNull()?.requestFocus() }
        }
    }

    /** One focusable check box per name; a change is written back into [checked], which Save reads. */
    fun createFocusableCheckList(names: Array<String>, checked: BooleanArray): Pair<ScrollView, List<CheckBox>> {
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        val checkBoxes = names.mapIndexed { index, name ->
            CheckBox(ctx).apply {
                text = name
                textSize = 18f
                // Index i of names and of checked describe the same category, so both arrays must
                // have equal length.
                isChecked = checked[index]
                setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                setPadding(dp(20), dp(12), dp(20), dp(12))
                isFocusable = true
                // Focus comes only from D-pad or keyboard navigation; a touch toggles the box
                // without first focusing it.
                isFocusableInTouchMode = false
                background = ContextCompat.getDrawable(ctx, R.drawable.bg_dialog_item)
                buttonTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.accent))
                setOnCheckedChangeListener { _, isChecked -> checked[index] = isChecked }
                root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = dp(6) })
            }
        }
        return ScrollView(ctx).apply { addView(root) } to checkBoxes
    }

    /** Focusable dialog buttons, each with its own copy of the button background. Call after show(). */
    fun styleDialogButtons(dialog: AlertDialog) {
        val seed = ContextCompat.getDrawable(requireContext(), R.drawable.bg_dialog_button)
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).forEach { which ->
            dialog.getButton(which)?.apply {
                isFocusable = true
                isFocusableInTouchMode = false
                // mutate on a fresh copy keeps each button's drawable state separate. Without a
                // constant state the one seed drawable is reused for all buttons.
                background = seed?.constantState?.newDrawable()?.mutate() ?: seed
                setTextColor(ContextCompat.getColor(requireContext(), R.color.dialogButtonText))
            }
        }
    }

    /** D-pad right from any row of the check list jumps to Save. Call after show(). */
    fun installDialogJumpToSave(dialog: AlertDialog, checkBoxes: List<CheckBox>) {
        // With no positive button, no key listeners are installed.
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE) ?: return
        checkBoxes.forEach { box ->
            box.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return@setOnKeyListener false
                save.requestFocus()
                true
            }
        }
    }

    // The pixel value is truncated, not rounded. For example, 24 dp at density 1.5 gives 36 px,
    // and 8 dp at density 1.33 gives 10.64, which becomes 10.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
