package com.vallador.player.ui.login

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.repository.LicenseRepository
import com.vallador.player.ui.ActivationRequiredActivity
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.MainActivity
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    fun start(): MainActivity {
        useLicenceStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var gate: String? = null
        idleUntil("the licence gate") { gate = shadowOf(activity).nextStartedActivity?.component?.className; gate != null }
        assertEquals(ActivationRequiredActivity::class.java.name, gate)
        return activity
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

    fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())
}
