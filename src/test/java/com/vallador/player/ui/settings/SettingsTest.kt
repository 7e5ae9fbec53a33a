/*
 * Robolectric tests of the settings screen: stored picks shown again on reopen with no new writes,
 * hiding a category, clearing favourites, a refused licence refresh, and setting a PIN that locks
 * settings. start locks the parental session, starts with the stub's session, and waits until the
 * home view model has series data and no loading state. open then replaces the content with a new
 * SettingsFragment and waits until its spinners show their stored values and their first saves
 * have ended. stored() reads the eleven spinner-backed preferences in spinner order, so a whole
 * before-and-after check is one assertEquals.
 */
package com.vallador.player.ui.settings

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import app.ui.binding.ScrollFormBinding
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.login.AppDriver
import com.vallador.player.ui.login.idleUntil
import com.vallador.player.ui.parental.ParentalGate
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.xtream.XtreamStub

/** The settings screen opened from the home screen's tile, behind the licence gate, on a session with the stub provider. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val stub = XtreamStub.start()
    private val prefs get() = XStreamApp.instance.preferencesRepository
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment
    /**
     * A getter, so it reads the view model of whichever activity start() created last.
     */
    private val vm get() = activity.homeViewModel

    @Before fun clear() = AppDriver.clearStore()
    @After fun stop() = stub.stop()

    /** Behind the gate with the stub provider's saved session, on the home screen once it is loaded. */
    private fun start() {
        // Each test starts with the parental session locked; J25 relies on this for the PIN
        // prompts.
        ParentalGate.lockSession()
        activity = AppDriver.startWithSession(stub.baseUrl(), stub.username(), stub.password())
        home = AppDriver.awaitHome(activity)
        idleUntil("initial load") { vm.seriesList.value.data != null && vm.loadingState.value == null }
    }

    /** Opens a new settings screen from the home screen's tile and waits until every spinner shows its stored value. */
    private fun open(): ScrollFormBinding {
        val old = home.childFragmentManager.findFragmentById(R.id.contentContainer)
        home.requireView().findViewById<View>(R.id.tileSettings).performClick()
        var opened: SettingsFragment? = null
        idleUntil("settings") {
            // `takeIf { it !== old }` makes sure a settings screen that was already open is not
            // taken for the new one.
            opened = home.childFragmentManager.findFragmentById(R.id.contentContainer).takeIf { it !== old } as? SettingsFragment
            opened?.view != null
        }
        val fragment = opened!!
        val b = ScrollFormBinding.bind(fragment.requireView())
        val spinners = listOf(b.formSpinner1, b.formSpinner2, b.formSpinner3, b.formSpinner4, b.formSpinner5, b.formSpinner6,
            b.formSpinner7, b.formSpinner8, b.formSpinner9, b.formSpinner10, b.formSpinner11)
        // A listener on every spinner marks that each one has been set to its stored value.
        idleUntil("stored values shown") { spinners.all { it.onItemSelectedListener != null } }
        // The first layout reports each selection once, storing the same value: those saves end here (a
        // DataStore write still running when a test ends would hold up the writes of the next test).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Waits until the fragment's scope has no child jobs, so no save is still running.
        idleUntil("saves done") { fragment.lifecycleScope.coroutineContext.job.children.none() }
        return b
    }

    private fun stored() = runBlocking {
        // The order matches formSpinner1 to formSpinner11.
        listOf(prefs.getBufferSize(), prefs.getStreamFormat(), prefs.getLivePlayerEngine(), prefs.getCatchupPlayerEngine(),
            prefs.getVodPlayerEngine(), prefs.getSeriesPlayerEngine(), prefs.getSubtitleSize(), prefs.getSubtitleColor(),
            prefs.getSubtitleBg(), prefs.getSubtitleLanguage(), prefs.getEpgTimeOffsetMinutes())
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    /**
     * All EditTexts in the dialog's view tree, in tree order.
     */
    private fun AlertDialog.edits() = AppDriver.descendants(window!!.decorView).filterIsInstance<EditText>()

    private fun AlertDialog.box(name: String) = AppDriver.descendants(window!!.decorView).filterIsInstance<CheckBox>().first { it.text == name }

    /** Idles first: the dialogs set their button listeners when shown (a posted message). */
    private fun AlertDialog.save() {
        shadowOf(Looper.getMainLooper()).idle()
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun `J23 picked settings show again when reopened, and opening changes no stored value`() {
        start()
        // Values chosen to differ from the defaults: colour 3 shows as "Cyan" and an offset of 120
        // minutes as "+2 h".
        runBlocking { prefs.setSubtitleColor(3); prefs.setSeriesPlayerEngine("vlc"); prefs.setEpgTimeOffsetMinutes(120) }
        val before = stored()
        var b = open()
        // Opening must leave every stored value as it was.
        assertEquals(before, stored())
        assertEquals("Cyan", b.formSpinner8.selectedItem)
        assertEquals("+2 h", b.formSpinner11.selectedItem)

        // Buffer row 3, colour row 1 and live engine row 1, stored as 3, 1 and "exo".
        b.formSpinner1.setSelection(3)
        b.formSpinner8.setSelection(1)
        b.formSpinner3.setSelection(1)
        idleUntil("picks stored") {
            runBlocking { prefs.getBufferSize() == 3 && prefs.getSubtitleColor() == 1 && prefs.getLivePlayerEngine() == "exo" }
        }

        b = open()
        // Spinner 6 still shows LibVLC from the series engine set before the first open.
        assertEquals(listOf("Extra large", "Yellow", "ExoPlayer", "LibVLC"),
            listOf(b.formSpinner1, b.formSpinner8, b.formSpinner3, b.formSpinner6).map { it.selectedItem })
    }

    @Test fun `J24 hide a category, clear favourites, licence activation refused`() {
        start()
        val b = open()
        // Clicks the hide row and waits for a new, showing dialog, so the previous dialog is not
        // reused.
        fun hideDialog(): AlertDialog {
            val old = dialog()
            b.rowLayout14.performClick()
            idleUntil("hide dialog") { dialog().let { it != null && it !== old && it.isShowing } }
            return dialog()!!
        }
        hideDialog().apply { box("Sports").performClick(); save() }
        // Sports is the live category with id "2".
        idleUntil("Sports hidden") { vm.getHiddenIds("live").value == listOf("2") }
        hideDialog().apply { assertTrue(box("Sports").isChecked); box("Sports").performClick(); save() }
        idleUntil("Sports shown again") { vm.getHiddenIds("live").value.isEmpty() }

        // Adds live channel 101 as a favourite, so clearing has one to remove.
        vm.toggleFavourite(101, "UK: Stub News HD", "", "live", "1")
        idleUntil("a favourite") { runBlocking { XStreamApp.instance.favouriteDao.getAll().first().size == 1 } }
        b.rowLayout22.performClick()
        idleUntil("favourites cleared") { ShadowToast.getTextOfLatestToast() == "Favourites cleared" }
        assertEquals(0, runBlocking { XStreamApp.instance.favouriteDao.getAll().first().size })

        b.rowLayout23.performClick()
        val licence = dialog()!!
        // The stub refuses the licence refresh: the dialog closes and no new dialog is shown.
        licence.save()
        idleUntil("licence answer") { ShadowToast.getTextOfLatestToast()?.startsWith("License refresh refused") == true }
        assertFalse(licence.isShowing)
        assertNotSame(licence, dialog())
    }

    @Test fun `J25 PIN set, wrong PIN refused, settings locked behind the PIN`() {
        start()
        val parental = ParentalControlRepository()
        var b = open()
        b.rowLayout17.performClick()
        idleUntil("new PIN dialog") { dialog()?.isShowing == true }
        // Both PIN fields get the same PIN.
        dialog()!!.apply { edits().forEach { it.setText("1234") }; save() }
        idleUntil("PIN saved") { ShadowToast.getTextOfLatestToast() == "PIN saved" }

        b.rowLayout18.performClick()
        // The lock dialog has a single PIN field.
        idleUntil("PIN asked") { dialog()?.isShowing == true && dialog()!!.edits().size == 1 }
        val pin = dialog()!!
        pin.edits().single().setText("9999")
        pin.save()
        idleUntil("wrong PIN refused") { ShadowToast.getTextOfLatestToast() == "Wrong PIN" }
        // A wrong PIN leaves settings unlocked.
        assertFalse(runBlocking { parental.isSettingsLocked() })
        pin.edits().single().setText("1234")
        pin.save()
        // After the right PIN, the row's label switches to its unlock text.
        idleUntil("settings locked") { b.formText2.text == "Unlock Settings with PIN" }

        // Reopened inside the 30-minute parental session: shown without the PIN; after it, hidden until the PIN.
        b = open()
        idleUntil("shown in the session") { b.root.visibility == View.VISIBLE }
        // Inside the session no new PIN dialog appears, so the latest dialog is still the earlier
        // one.
        assertTrue(dialog() === pin)
        ParentalGate.lockSession()
        b = open()
        idleUntil("PIN asked on open") { dialog().let { it != null && it !== pin && it.isShowing } }
        // Once the session is locked, the new screen stays invisible until the PIN is entered.
        assertEquals(View.INVISIBLE, b.root.visibility)
        dialog()!!.apply { edits().single().setText("1234"); save() }
        idleUntil("settings shown") { b.root.visibility == View.VISIBLE }
    }
}
