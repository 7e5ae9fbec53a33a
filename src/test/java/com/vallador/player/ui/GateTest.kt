/*
 * Drives MainActivity under Robolectric with a LicenseStub whose URL is seeded into the licence
 * preferences before any activity is built. The first test follows the start onto the activation
 * screen, checks that trial and refresh are both refused without closing it, and checks that the
 * copy button puts the device id on the clipboard. The second test clears a crash log through its
 * dialog and calls the private disclaimer step by reflection, counting how often its callback
 * runs. Helpers idle the main looper between checks so posted UI work and network replies can
 * land.
 */
package com.vallador.player.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.vallador.player.ResourceIds
import com.vallador.player.data.repository.LicenseRepository
import com.vallador.player.utils.CrashLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.license.LicenseStub

@RunWith(RobolectricTestRunner::class)
class GateTest {
    /**
     * Field initialisers run for each test instance, so every test gets a fresh licence server
     * before init stores its URL.
     */
    private val licence = LicenseStub.start()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after the field initialisers, so licence.baseUrl() is ready; commit() makes the write
     * visible before the first activity reads it.
     */
    init {
        app.getSharedPreferences(LicenseRepository.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(LicenseRepository.KEY_SERVER_URL, licence.baseUrl()).commit()
    }

    @After fun stop() = licence.stop()

    /**
     * Tries up to 100 times, 50 ms apart (about 5 seconds), idling the main looper before each
     * check; on timeout it returns quietly, so the next assertion is what reports the failure.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(50)
        }
    }

    /**
     * Idles right after the click so dialog handlers posted to the main looper run before the test
     * goes on.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun `start lands on the activation screen where trial and refresh are refused`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        // The intent is saved into next inside the check, because nextStartedActivity hands each
        // started intent out only once.
        waitUntil { shadowOf(main).nextStartedActivity?.also { next = it } != null }
        assertEquals(ActivationRequiredActivity::class.java.name, next!!.component!!.className)

        val gate = Robolectric.buildActivity(ActivationRequiredActivity::class.java, next).setup().get()
        val status = gate.findViewById<TextView>(ResourceIds.ViewIds.tvStatus)
        gate.findViewById<Button>(ResourceIds.ViewIds.btnStartTrial).performClick()
        // Waits for at least two requests on the licence server and for the refresh button to be
        // enabled again, which shows the trial request has finished.
        waitUntil { licence.requests().size >= 2 && gate.findViewById<Button>(ResourceIds.ViewIds.btnRefresh).isEnabled }
        assertTrue(status.text.toString(), status.text.contains("Refused", ignoreCase = true))
        gate.findViewById<Button>(ResourceIds.ViewIds.btnRefresh).performClick()
        waitUntil { licence.requests().size >= 3 && gate.findViewById<Button>(ResourceIds.ViewIds.btnRefresh).isEnabled }
        // A refused refresh leaves the activation screen open.
        assertFalse(gate.isFinishing)

        gate.findViewById<Button>(ResourceIds.ViewIds.btnCopyId).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Compared with a new LicenseRepository, so the device id must stay the same across
        // instances.
        assertEquals(LicenseRepository(app).state.deviceId, clip.getItemAt(0).text.toString())
    }

    @Test fun `behind the gate the disclaimer is asked once and the crash log dialog clears the log`() {
        // A crash file written before launch makes MainActivity open with the crash log dialog,
        // and its negative button deletes every crash file.
        CrashLogger.logException(app, "test", IllegalStateException("boom"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val crash = ShadowDialog.getLatestDialog() as AlertDialog
        crash.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(CrashLogger.listCrashFiles(app).isEmpty())

        // The licence server refuses, so the disclaimer step is reached the way access-allowed starts reach it.
        val disclaimer = MainActivity::class.java.getDeclaredMethod("ensureMediaPlayerDisclaimerAccepted", Function0::class.java)
        // The step is private, so it is reached by reflection and given a Function0 callback.
        disclaimer.isAccessible = true
        // Counts callback runs: the first call shows the dialog and the positive button runs the
        // callback (1); the second call finds the acceptance stored and runs it without a dialog
        // (2).
        var accepted = 0
        disclaimer.invoke(main, { accepted++ })
        (ShadowDialog.getLatestDialog() as AlertDialog).press(DialogInterface.BUTTON_POSITIVE)
        disclaimer.invoke(main, { accepted++ })
        assertEquals(2, accepted)

        // Clearing the acceptance preferences makes the new activity ask again; declining finishes
        // it, and the count stays at 2.
        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.getSharedPreferences("playstore_policy_acceptance", Context.MODE_PRIVATE).edit().clear().commit()
        disclaimer.invoke(other, { accepted++ })
        (ShadowDialog.getLatestDialog() as AlertDialog).press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(other.isFinishing)
        assertEquals(2, accepted)
    }
}
