package com.vallador.player.ui.vod

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.db.PosterCacheEntity
import com.vallador.player.data.repository.LicenseRepository
import com.vallador.player.ui.HomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.xtream.XtreamStub

/**
 * Hosts the movie and series screens behind the licence gate (which the stand-in refuses): a session
 * with the stub provider is saved and loaded as a login does, and each screen is placed in an
 * activity with the app theme, in the content container as the home screen does.
 */
class MediaHost(private val stub: XtreamStub) {
    lateinit var activity: FragmentActivity
    lateinit var vm: HomeViewModel

    fun start(): MediaHost {
        val app = XStreamApp.instance
        assertFalse(LicenseRepository(RuntimeEnvironment.getApplication()).savedAccessDecision.allowed)
        runBlocking {
            app.preferencesRepository.saveSession(stub.baseUrl(), stub.username(), stub.password(), "xtream")
            // The stub has no poster art: marked as known missing, so no poster search goes out.
            listOf("vod:201", "vod:202", "vod:203", "series:301", "series:302").forEach {
                app.streamCacheDao.putPoster(PosterCacheEntity(it, "", "none", System.currentTimeMillis()))
            }
        }
        activity = Robolectric.buildActivity(FragmentActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        activity.setContentView(FrameLayout(activity).apply {
            addView(FrameLayout(activity).apply { id = R.id.contentContainer })
        })
        vm = ViewModelProvider(activity)[HomeViewModel::class.java]
        vm.init()
        idleUntil("initial load") { vm.loadingState.value == HomeViewModel.LoadingState.Done }
        return this
    }

    fun idleUntil(what: String, done: () -> Boolean) = com.vallador.player.ui.login.idleUntil(what, done = done)

    fun show(fragment: Fragment): View {
        activity.supportFragmentManager.beginTransaction().replace(R.id.contentContainer, fragment).commitNow()
        return fragment.requireView()
    }

    fun fragmentIn(container: Int): Fragment? = activity.supportFragmentManager.findFragmentById(container)

    companion object {
        fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

        fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

        fun descendants(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

        /** The shown view whose text is [text] (a chip, a button, a category row). */
        fun View.withText(text: String): View = descendants(this).first { it is TextView && it.isShown && it.text.toString() == text }

        fun View.rowStarting(list: Int, prefix: String): View =
            rows(findViewById(list)).first { (it as TextView).text.startsWith(prefix) }
    }
}
