/*
 * Runs the login screen, which connects either to an Xtream-style server with a URL, username and
 * password, or to an M3U playlist with an optional EPG URL. Input goes from the form to
 * LoginViewModel. Three flows come back: login state drives the button and error text, refresh
 * state drives status text and toasts, and the saved-connections list fills the RecyclerView.
 * Saved entries can be loaded into the form, edited in a dialog built in code, deleted or
 * refreshed. Every view access goes through the nullable binding, so callbacks that arrive after
 * the view is destroyed do nothing.
 */
package com.vallador.player.ui.login

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallador.player.ResourceIds
import com.vallador.player.data.api.ProviderInputSanitizer
import com.vallador.player.data.models.AccountInfoResponse
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.ui.MainActivity
import app.ui.binding.SearchBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class LoginFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; each method reads it with `?: return`
     * rather than assuming it exists.
     */
    private var _binding: SearchBinding? = null
    private val viewModel: LoginViewModel by viewModels()
    private lateinit var connectionsAdapter: SavedConnectionsAdapter
    /**
     * Chooses which group of fields doLogin reads and which button labels are shown; only
     * setProviderMode changes it.
     */
    private var isM3uMode = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SearchBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupUI runs first so the lateinit connectionsAdapter is assigned before the
        // savedConnections collector can call submitList on it.
        setupUI()
        observeViewModel()
    }

    private fun setupUI() {
        val binding = _binding ?: return
        // Tapping a row fills the form, the edit and delete buttons open dialogs, and the two
        // refresh buttons differ only in the epgOnly flag.
        connectionsAdapter = SavedConnectionsAdapter(
            onItemClick = { fillConnectionFields(it) },
            onEditClick = { showEditConnectionDialog(it) },
            onDeleteClick = { showDeleteConnectionDialog(it) },
            onRefreshClick = { viewModel.refreshConnection(it, epgOnly = false) },
            onRefreshEpgClick = { viewModel.refreshConnection(it, epgOnly = true) }
        )
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = connectionsAdapter
        }

        // The group also fires for the button being unchecked, with isChecked false; ignoring that
        // event means a switch causes one setProviderMode call, and any id other than m3uToggle
        // selects Xtream mode.
        binding.toggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) setProviderMode(checkedId == ResourceIds.ViewIds.m3uToggle)
        }

        binding.button.setOnClickListener { doLogin() }
        // The IME Done action submits from editText3, the last Xtream field, and from editText1,
        // the last M3U field; returning true consumes the action.
        binding.editText3.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { doLogin(); true } else false
        }
        binding.editText1.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { doLogin(); true } else false
        }
    }

    private fun observeViewModel() {
        // Tied to the view lifecycle, so the collectors stop when the view leaves STARTED and
        // start again when it returns. Each flow gets its own child launch because collecting one
        // suspends and would block the others.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // collectLatest cancels handling of an older state as soon as a newer one
                    // arrives.
                    viewModel.loginState.collectLatest { state ->
                        val binding = _binding ?: return@collectLatest
                        when (state) {
                            is LoginState.Idle -> setLoading(false)
                            is LoginState.Loading -> setLoading(true)
                            is LoginState.Success -> {
                                setLoading(false)
                                onLoginSuccess(state.accountInfo)
                            }
                            is LoginState.Error -> {
                                setLoading(false)
                                binding.textView1.text = state.message
                                binding.textView1.visibility = View.VISIBLE
                                // The view model is moved out of Error once the message is shown.
                                // The text stays visible until setLoading(true) or onLoginSuccess
                                // hides it.
                                viewModel.resetState()
                            }
                        }
                    }
                }

                launch {
                    viewModel.refreshState.collectLatest { state ->
                        val binding = _binding ?: return@collectLatest
                        when (state) {
                            is RefreshState.Idle -> Unit
                            is RefreshState.Loading -> {
                                binding.textView1.text = state.message
                                binding.textView1.visibility = View.VISIBLE
                            }
                            is RefreshState.Success -> {
                                binding.textView1.text = state.message
                                binding.textView1.visibility = View.VISIBLE
                                Toast.makeText(requireContext(), state.message, Toast.LENGTH_SHORT).show()
                                viewModel.resetRefreshState()
                            }
                            is RefreshState.Error -> {
                                binding.textView1.text = state.message
                                binding.textView1.visibility = View.VISIBLE
                                Toast.makeText(requireContext(), state.message, Toast.LENGTH_LONG).show()
                                viewModel.resetRefreshState()
                            }
                        }
                    }
                }

                launch {
                    viewModel.savedConnections.collectLatest { connections ->
                        val binding = _binding ?: return@collectLatest
                        connectionsAdapter.submitList(connections)
                        // An empty list hides both the header text and the list itself.
                        binding.textView2.visibility = if (connections.isEmpty()) View.GONE else View.VISIBLE
                        binding.recyclerView.visibility = if (connections.isEmpty()) View.GONE else View.VISIBLE
                    }
                }
            }
        }
    }

    private fun onLoginSuccess(response: AccountInfoResponse) {
        // Hides any error left over from an earlier attempt.
        _binding?.textView1?.visibility = View.GONE
        // Start loading home data immediately
        (requireActivity() as MainActivity).homeViewModel.init()
        // navigate throws if the action can't be resolved from the current destination; the
        // exception is printed and the user stays on this screen.
        try {
            findNavController().navigate(ResourceIds.ViewIds.loginToHomeAction)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun doLogin() {
        val binding = _binding ?: return
        // In M3U mode editText2 holds the playlist URL and editText1 the EPG URL. In Xtream mode
        // editText4, editText5 and editText3 hold the server, username and password. Every value
        // is trimmed.
        if (isM3uMode) {
            val url = binding.editText2.text.toString().trim()
            val epg = binding.editText1.text.toString().trim()
            viewModel.loginM3u(m3uUrl = url, epgUrl = epg)
        } else {
            val serverUrl = binding.editText4.text.toString().trim()
            val username = binding.editText5.text.toString().trim()
            val password = binding.editText3.text.toString().trim()
            viewModel.login(serverUrl, username, password)
        }
    }

    private fun setLoading(loading: Boolean) {
        val binding = _binding ?: return
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        binding.button.isEnabled = !loading
        // Four labels from two flags; for example, loading true with isM3uMode false gives
        // "Connecting...", and loading false with isM3uMode true gives "LOAD PLAYLIST".
        binding.button.text = when {
            loading && isM3uMode -> "Loading playlist..."
            loading -> "Connecting..."
            isM3uMode -> "LOAD PLAYLIST"
            else -> "CONNECT"
        }
        // The old error is cleared when a new attempt starts, and it is not shown again when
        // loading ends.
        if (loading) binding.textView1.visibility = View.GONE
    }

    private fun setProviderMode(isM3u: Boolean) {
        val binding = _binding ?: return
        isM3uMode = isM3u
        // linearLayout2 holds the Xtream fields and linearLayout1 the M3U fields; exactly one of
        // them is visible.
        binding.linearLayout2.visibility = if (isM3u) View.GONE else View.VISIBLE
        binding.linearLayout1.visibility = if (isM3u) View.VISIBLE else View.GONE
        binding.button.text = if (isM3u) "LOAD PLAYLIST" else "CONNECT"

        // Keep toggle buttons in sync
        val expectedId = if (isM3u) ResourceIds.ViewIds.m3uToggle else ResourceIds.ViewIds.xtreamToggle
        // check() fires the checked listener, which calls this method again. The comparison ends
        // that loop: if an M3U connection is loaded while Xtream is selected, the first call
        // checks m3uToggle, the listener calls setProviderMode(true), and that second call finds
        // the ids equal and stops.
        if (binding.toggleGroup.checkedButtonId != expectedId) {
            binding.toggleGroup.check(expectedId)
        }
    }

    private fun fillConnectionFields(connection: SavedConnection) {
        val binding = _binding ?: return
        // Only the fields of the connection's mode are written; fields of the other mode keep
        // whatever they held, and a null epgUrl becomes an empty field.
        if (connection.isM3u) {
            setProviderMode(true)
            binding.editText2.setText(connection.serverUrl)
            binding.editText1.setText(connection.epgUrl ?: "")
        } else {
            setProviderMode(false)
            binding.editText4.setText(connection.serverUrl)
            binding.editText5.setText(connection.username)
            binding.editText3.setText(connection.password)
        }
    }

    private fun showDeleteConnectionDialog(connection: SavedConnection) {
        // Nothing is removed unless the Delete button is pressed.
        AlertDialog.Builder(requireContext())
            .setTitle("Delete playlist?")
            .setMessage("Remove ${connection.playlistTitle()} from saved playlists?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                viewModel.removeConnection(connection)
            }
            .show()
    }

    private fun showEditConnectionDialog(connection: SavedConnection) {
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Side padding is 20dp converted to pixels, so a density of 2.0 gives 40px. The top
            // value of 8 and bottom value of 0 are raw pixels.
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, 8, padding, 0)
        }

        fun addLabel(text: String) {
            root.addView(TextView(ctx).apply {
                this.text = text
                textSize = 12f
                setTextColor(resources.getColor(ResourceIds.ColorIds.labelColor, null))
            })
        }

        // Each field is appended to root when it is created, so the dialog shows labels and fields
        // in the order these helpers are called. selectAll preselects the existing text so typing
        // replaces it.
        fun addField(value: String?, hint: String?, inputType: Int = InputType.TYPE_CLASS_TEXT): EditText {
            return EditText(ctx).apply {
                setText(value)
                this.hint = hint
                this.inputType = inputType
                setSingleLine(true)
                selectAll()
                root.addView(this)
            }
        }

        addLabel("Display name")
        val displayNameField = addField(
            value = connection.displayName.orEmpty(),
            hint = connection.playlistTitle(),
            inputType = InputType.TYPE_CLASS_TEXT
        )

        addLabel(if (connection.isM3u) "M3U playlist URL" else "Server URL")
        val serverField = addField(
            value = connection.serverUrl,
            hint = "http://server-or-playlist-url",
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        )

        // Only the fields for the connection's mode are created; the others stay null, which is
        // why the Save handler reads them with safe calls.
        var usernameField: EditText? = null
        var passwordField: EditText? = null
        var epgField: EditText? = null

        if (connection.isM3u) {
            addLabel("XMLTV EPG URL (optional)")
            epgField = addField(
                value = connection.epgUrl.orEmpty(),
                hint = "Optional XMLTV URL",
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            )
        } else {
            addLabel("Username")
            usernameField = addField(
                value = connection.username,
                hint = "username",
                inputType = InputType.TYPE_CLASS_TEXT
            )
            addLabel("Password")
            passwordField = addField(
                value = connection.password,
                hint = "password",
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            )
        }

        AlertDialog.Builder(ctx)
            .setTitle("Edit saved playlist")
            .setView(root)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                val server = serverField.text.toString().trim()
                // A blank server URL closes the dialog without saving, because the positive button
                // dismisses the dialog by default.
                if (server.isBlank()) return@setPositiveButton

                // For M3U, the server URL and any non-blank EPG URL go through cleanFullUrl; a
                // blank EPG or display name is stored as null.
                val updated = if (connection.isM3u) {
                    connection.copy(
                        serverUrl = ProviderInputSanitizer.cleanFullUrl(server),
                        displayName = displayNameField.text.toString().trim().ifBlank { null },
                        epgUrl = epgField?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
                            ?.let { ProviderInputSanitizer.cleanFullUrl(it) }
                    )
                } else {
                    // The username is trimmed and the password is passed as typed. If the cleaned
                    // username or password comes back blank, the saved value is kept.
                    val cleaned = ProviderInputSanitizer.cleanXtreamLogin(
                        server,
                        usernameField?.text?.toString()?.trim().orEmpty(),
                        passwordField?.text?.toString().orEmpty()
                    )
                    connection.copy(
                        serverUrl = cleaned.serverUrl,
                        username = cleaned.username.ifBlank { connection.username },
                        password = cleaned.password.ifBlank { connection.password },
                        displayName = displayNameField.text.toString().trim().ifBlank { null }
                    )
                }

                // The old and new connections are both passed to the view model, and the form is
                // then refilled from the edited values so it matches what was saved.
                viewModel.updateConnection(connection, updated)
                fillConnectionFields(updated)
            }
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here stops late collectors, dialogs and callbacks from reaching
        // views that no longer exist.
        _binding = null
    }
}
