package com.vallador.player.ui.login

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.repository.LicenseRepository
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.ui.ActivationRequiredActivity
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.player.PlayerActivity
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSurfaceView
import stubs.license.LicenseStub

/**
 * Runs the app as it starts: MainActivity, whose licence gate is refused by its stand-in (so it
 * starts ActivationRequiredActivity), and drives the screens MainActivity hosts behind the gate.
 */
/**
 * Steps the main looper and its clock by [stepMs] (0: runs only what is due) until [done], giving IO
 * coroutines time in between.
 */
fun idleUntil(what: String, timeoutMs: Long = 20_000, stepMs: Long = 50, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
        if (stepMs == 0L) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
    }
}

object AppDriver {
    val prefs get() = XStreamApp.instance.preferencesRepository

    /** The preferences DataStore is one per process: a test starts by removing what earlier ones saved. */
    fun clearStore() = runBlocking {
        prefs.savedConnections.first().forEach { prefs.removeConnection(it) }
        prefs.clearSession()
    }

    /** Steps the main looper until [done], waiting for IO coroutines in between. */
    fun idleUntil(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private val licence by lazy { LicenseStub.start() }

    /** Points the licence server setting at the refusing stand-in on this machine. */
    fun useLicenceStub() {
        RuntimeEnvironment.getApplication().getSharedPreferences(LicenseRepository.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(LicenseRepository.KEY_SERVER_URL, licence.baseUrl()).commit()
    }

    fun start(intent: Intent? = null): MainActivity {
        useLicenceStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var gate: String? = null
        idleUntil("the licence gate") { gate = shadowOf(activity).nextStartedActivity?.component?.className; gate != null }
        assertEquals(ActivationRequiredActivity::class.java.name, gate)
        return activity
    }

    /**
     * Follows an allowed launch behind the gate without passing it: after [start], MainActivity's own
     * disclaimer step runs its own continueNormalStartup (the saved session's navigation, the playback
     * and resume observers) once "I Agree" is pressed.
     */
    fun startBehindGate(intent: Intent? = null): MainActivity {
        val activity = start(intent)
        val navController = navHost(activity).navController
        val before = ShadowDialog.getLatestDialog()
        val startup = MainActivity::class.java.getDeclaredMethod("continueNormalStartup", Bundle::class.java, NavController::class.java)
            .apply { isAccessible = true }
        MainActivity::class.java.getDeclaredMethod("ensureMediaPlayerDisclaimerAccepted", Function0::class.java)
            .apply { isAccessible = true }
            .invoke(activity, { startup.invoke(activity, null, navController); Unit })
        // Once agreed (an earlier launch of the same install), the disclaimer is not asked again.
        (ShadowDialog.getLatestDialog().takeIf { it !== before } as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** The player intent that [from] (MainActivity's playback observer, or a screen) started. */
    fun started(from: Activity): Intent {
        var intent: Intent? = null
        // With the clock: an auto-zap start polls for the provider with delays.
        com.vallador.player.ui.login.idleUntil("the player started") { intent = shadowOf(from).nextStartedActivity; intent != null }
        assertEquals(PlayerActivity::class.java.name, intent!!.component?.className)
        return intent!!
    }

    /** Builds the player with the intent that [from] started. */
    fun player(from: Activity): PlayerActivity = Robolectric.buildActivity(PlayerActivity::class.java, started(from)).setup().get()

    /** A session saved as a login leaves it, then [startBehindGate], which goes on to the home screen. */
    fun startWithSession(server: String, user: String, password: String, type: String = "xtream"): MainActivity {
        runBlocking { prefs.saveSession(server, user, password, type) }
        return startBehindGate().also { awaitHome(it) }
    }

    fun navHost(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    fun login(activity: MainActivity, server: String, user: String, password: String) {
        activity.findViewById<EditText>(R.id.searchEditText4).setText(server)
        activity.findViewById<EditText>(R.id.searchEditText5).setText(user)
        activity.findViewById<EditText>(R.id.searchEditText3).setText(password)
        activity.findViewById<View>(R.id.searchButton).performClick()
    }

    fun awaitHome(activity: MainActivity): HomeFragment {
        idleUntil("home") { navHost(activity).navController.currentDestination?.id == R.id.homeFragment }
        return navHost(activity).childFragmentManager.fragments.single() as HomeFragment
    }

    fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The shown view whose text is [text] (a chip, a button, a category row). */
    fun View.withText(text: String): View = descendants(this).first { it is TextView && it.isShown && it.text.toString() == text }

    fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

    /** Runs [body] with PIN 1234 set and one category of [type] locked; the PIN is kept per process, so it is cleared after. */
    fun withLockedCategory(type: String, categoryId: String, name: String, body: () -> Unit) {
        val parental = ParentalControlRepository()
        runBlocking { parental.setPin("1234"); parental.toggleLocked(ParentalControlRepository.categoryKey(type, categoryId), type, "category", categoryId, name) }
        try { body() } finally { runBlocking { prefs.clearParentalPin() } }
    }

    /**
     * List comparisons run on a shared pool of two threads: both are held while [change] queues one and, once it
     * waits, [whileHeld] runs; then the comparison goes on.
     */
    fun holdingListDiffs(change: () -> Unit, whileHeld: () -> Unit) {
        val diffs = AsyncDifferConfig.Builder::class.java.getDeclaredField("sDiffExecutor").apply { isAccessible = true }.get(null) as ThreadPoolExecutor
        val held = CountDownLatch(1)
        repeat(2) { diffs.execute { held.await() } }
        change()
        com.vallador.player.ui.login.idleUntil("the new order waiting") { diffs.activeCount == 2 && diffs.queue.isNotEmpty() }
        whileHeld()
        held.countDown()
    }
}

/**
 * A SurfaceView whose holder has a surface, as on a device once the view is on screen (Robolectric's
 * own holder has none, so the player would wait for LibVLC's surface for ever). [ready] holds it back.
 */
@Implements(SurfaceView::class)
class ReadySurfaceView : ShadowSurfaceView() {
    private val validSurface by lazy { Surface(SurfaceTexture(0)) }

    @Implementation
    override fun getHolder(): SurfaceHolder = object : SurfaceHolder by fakeSurfaceHolder {
        override fun getSurface(): Surface? = if (ready) validSurface else null
        override fun getSurfaceFrame() = Rect(0, 0, 1280, 720)
    }

    companion object {
        @JvmStatic var ready = true
    }
}
