/*
 * Exercises the guide, catch-up and reminder flows end to end: AppDriver logs in on the XtreamStub
 * behind the licence gate, a home tile is opened, and the test waits for its fragment before
 * driving recycler rows and dialogs. Rows are found by the exact text of a descendant TextView,
 * and waits advance the main looper's clock so posted delays fire. Reminders and auto-zap run
 * through the shadow AlarmManager and NotificationManager, and catch-up playback is checked
 * against the timeshift URL. The store is cleared before each test and the stub stopped after.
 */
package com.vallador.player.ui.epg

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.R
import com.vallador.player.data.api.XmltvParser
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.repository.EpgReminderRepository
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.catchup.CatchupFragment
import com.vallador.player.ui.login.AppDriver
import com.vallador.player.ui.login.AppDriver.text
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.xtream.XtreamStub

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    /**
     * Each test instance starts its own stub server.
     */
    private val stub = XtreamStub.start()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun clear() = AppDriver.clearStore()
    @After fun stop() = stub.stop()

    /** Steps the main looper (its clock too, for posted delays) until [done], waiting for IO in between. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is 20 seconds of wall-clock time; check() throws IllegalStateException
        // naming what was awaited.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round moves the looper clock 100 ms forward so delayed posts run, then sleeps
            // 20 ms so IO threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Behind the licence gate, logged in on the stub, with the home tile [tile] opened (after the initial load). */
    private fun open(tile: Int, screen: Class<*>): Pair<MainActivity, HomeFragment> {
        val activity = AppDriver.startBehindGate()
        AppDriver.login(activity, stub.baseUrl(), "stubuser", "stubpass")
        val home = AppDriver.awaitHome(activity)
        activity.findViewById<View>(tile).performClick()
        // Waits until the container holds the requested fragment class and its view exists, so the
        // lists it inflates can be looked up through the activity.
        waitFor(screen.simpleName) { home.childFragmentManager.findFragmentById(R.id.contentContainer).let { screen.isInstance(it) && it!!.view != null } }
        return activity to home
    }

    /** The url of the player intent that [activity] started. */
    private fun startedUrl(activity: MainActivity) = AppDriver.started(activity).getStringExtra("extra_url")

    /**
     * Only children that are currently attached are scanned, so a row scrolled out of view gives
     * null just like a missing one.
     */
    private fun RecyclerView.row(text: String): View? =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { row -> AppDriver.descendants(row).any { (it as? TextView)?.text == text } }


    /**
     * The next-programme title shows that the guide data has arrived, and the row is looked up
     * again afterwards because the recycler may have rebound or replaced its views meanwhile.
     */
    private fun newsRow(activity: MainActivity): View {
        val rows = activity.findViewById<RecyclerView>(R.id.secondaryList)
        waitFor("now and next of UK: Stub News HD") { rows.row("UK: Stub News HD")?.text(R.id.tvNextTitle) == "Business Today" }
        return rows.row("UK: Stub News HD")!!
    }

    /** Opens the actions of the guide's next programme on the news channel and picks [action]. */
    private fun programmeAction(activity: MainActivity, action: String) {
        // Clicking the next-programme card opens an action dialog, and the action is picked by its
        // exact label.
        newsRow(activity).findViewById<View>(R.id.cardNext).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        AppDriver.descendants(shadowOf(dialog).view).first { (it as? TextView)?.text == action }.performClick()
    }

    @Test fun `J12 guide shows the stub's now and next and finds a programme by a word of its title`() {
        val (activity, _) = open(R.id.tileEpg, EpgFragment::class.java)
        // The now-playing title on the news row comes from the stub's guide.
        assertEquals("News & Weather", newsRow(activity).text(R.id.tvNowTitle))

        // The lowercase query matches "News & Weather", and the wait expects exactly one row, so
        // the search ignores case and drops the other channels.
        activity.findViewById<EditText>(R.id.inputField).setText("weather")
        activity.findViewById<View>(R.id.fourthButton).performClick()
        val rows = activity.findViewById<RecyclerView>(R.id.secondaryList)
        waitFor("search result") { rows.childCount == 1 && rows.row("UK: Stub News HD")?.text(R.id.tvNowTitle) == "News & Weather" }
    }

    @Test fun `a late channel list of the previous category does not replace the picked one's`() {
        val (activity, home) = open(R.id.tileEpg, EpgFragment::class.java)
        val guide = home.childFragmentManager.findFragmentById(R.id.contentContainer) as EpgFragment
        val rows = activity.findViewById<RecyclerView>(R.id.secondaryList)
        newsRow(activity)
        // Picking Sports on the category list starts loading that category's channels.
        activity.findViewById<RecyclerView>(R.id.primaryList).row("Sports")!!.performClick()
        waitFor("Sports channels") { rows.row("Stub Sport 1") != null }
        // The channel list of News (category 1) answers only now, after Sports was picked.
        val asked = stub.requestCount("/player_api.php?action=get_live_streams")
        // Called directly, so the News reply arrives after Sports is already the picked category.
        guide.loadChannelsForCategory("1")
        waitFor("News channels asked") { stub.requestCount("/player_api.php?action=get_live_streams") > asked }
        // Idles for one more second of wall-clock time so the late reply can come back; the News
        // row must still be absent afterwards.
        val end = System.currentTimeMillis() + 1000
        waitFor("their answer") { System.currentTimeMillis() > end }
        assertNull(rows.row("UK: Stub News HD"))
    }

    @Test fun `an epg id missing from the guide falls back to the channel name`() {
        val guide = XmltvParser.parse("""<tv><channel id="news.uk"><display-name>News One</display-name></channel></tv>""".byteInputStream())
        // "gone.id" is not in the guide, so the lookup falls back to the display name.
        assertEquals("news.uk", XmltvParser.findBestChannelId(guide, "gone.id", "News One"))
    }

    @Test fun `J13 reminder and auto-zap are saved with alarms, notify and zap to the channel`() {
        // The permission is granted so the receiver is allowed to post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val (activity, _) = open(R.id.tileEpg, EpgFragment::class.java)

        programmeAction(activity, "Remind at start")
        // Choosing the reminder schedules exactly one alarm.
        waitFor("reminder alarm") { alarms.scheduledAlarms.size == 1 }
        val alarm = alarms.scheduledAlarms.single()
        // The alarm's trigger time in milliseconds, divided by 1000, must equal the stored
        // reminder time, so reminders are kept in seconds.
        assertEquals(alarm.triggerAtTime / 1000, runBlocking { EpgReminderRepository(app).getReminders() }.single().remindAtTimestamp)
        // Firing the alarm delivers its broadcast, which posts a notification titled with the
        // programme.
        alarms.fireAlarm(alarm)
        waitFor("notification") {
            notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Starting soon: Business Today" }
        }

        programmeAction(activity, "Auto-zap at start")
        waitFor("auto-zap alarm") { alarms.scheduledAlarms.size == 1 }
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        var zap: android.content.Intent? = null
        waitFor("auto-zap start") {
            // generateSequence drains started activities until none are left and keeps the first
            // auto-zap intent; any others it reads along the way are dropped.
            zap = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == MainActivity.ACTION_EPG_AUTO_ZAP }
            zap != null
        }
        // Launching the app behind the gate with that intent ends with the player started on
        // stream 101's live URL.
        assertEquals("${stub.baseUrl()}/live/stubuser/stubpass/101.ts", startedUrl(AppDriver.startBehindGate(zap)))
    }

    @Test fun `each reminder's notification opens its own channel`() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        for ((id, name) in listOf(101 to "UK: Stub News HD", 102 to "Stub Sport 1")) {
            // The receiver is called directly once per channel, with auto-zap set.
            EpgReminderReceiver().onReceive(app, Intent().putExtra(EpgReminderRepository.EXTRA_TITLE, "Headlines")
                .putExtra(EpgReminderRepository.EXTRA_CHANNEL, name).putExtra(EpgReminderRepository.EXTRA_STREAM_ID, id)
                .putExtra(EpgReminderRepository.EXTRA_AUTO_ZAP, true))
        }
        // Each notification's content intent has to carry its own stream id; the set check fails
        // if both notifications open the same channel.
        val opened = notifications.allNotifications.map { shadowOf(it.contentIntent).savedIntent.getIntExtra(MainActivity.EXTRA_AUTO_ZAP_STREAM_ID, 0) }
        assertEquals(setOf(101, 102), opened.toSet())
    }

    @Test fun `J14 a past programme plays with the timeshift url of its start and duration`() {
        val (activity, home) = open(R.id.tileCatchup, CatchupFragment::class.java)
        val channels = activity.findViewById<RecyclerView>(R.id.rvChannels)
        // The catch-up list shows two archive channels.
        waitFor("archive channels") { channels.childCount == 2 }
        channels.row("UK: Stub News HD")!!.performClick()

        waitFor("recorded programmes") {
            activity.findViewById<RecyclerView>(R.id.rv_programs)?.row("Morning Report") != null
        }
        // The expected start of Morning Report is now rounded down to the half hour, minus 90
        // minutes: at 10:47 that gives 10:30, and then 09:00.
        val now = System.currentTimeMillis() / 1000
        val start = now - now % 1800 - 90 * 60
        // Pressing DPAD_CENTER on the focused row plays the programme.
        activity.findViewById<RecyclerView>(R.id.rv_programs).row("Morning Report")!!.apply { requestFocus() }
            .dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // The date is formatted in the app's display time zone; the 60 in the path is the
        // programme's duration, as the test name says.
        val date = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = EpgEntry.displayTimeZone() }.format(Date(start * 1000))
        assertEquals("${stub.baseUrl()}/timeshift/stubuser/stubpass/60/$date/101.ts", startedUrl(activity))

        // Back from the programme list returns to the catch-up channel list.
        activity.findViewById<View>(R.id.btn_back).performClick()
        waitFor("channel list again") { home.childFragmentManager.findFragmentById(R.id.contentContainer) is CatchupFragment }
    }
}
