/*
 * Keeps a list of EPG reminders as one JSON string in a preferences DataStore and sets a one-shot
 * AlarmManager broadcast to EpgReminderReceiver for each reminder it saves. Saving and cancelling
 * both read the current list through the reminders flow, rewrite the whole JSON value, and then
 * schedule or cancel the alarm. An alarm is found again only by the reminder id's hashCode, which
 * is used as the PendingIntent request code, and by the receiver class. The companion's extra keys
 * are the contract for what the receiver can read from the broadcast.
 */
package com.vallador.player.data.repository

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vallador.player.data.models.EpgReminder
import com.vallador.player.ui.epg.EpgReminderReceiver
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per file name, so every repository instance made from any
 * Context reads and writes the same reminders.
 */
private val Context.epgReminderDataStore by preferencesDataStore(name = "xstream_epg_reminders")

/**
 * Persistent store for EPG reminders + the alarm scheduler that
 * fires the reminder.
 *
 * On every save we:
 *   1. Upsert the reminder into DataStore (JSON list of all reminders)
 *   2. AlarmManager-schedule a one-shot alarm pointing at
 *      [EpgReminderReceiver], unless the reminder time has already passed.
 */
class EpgReminderRepository(private val context: Context) {

    private val KEY_REMINDERS = stringPreferencesKey("epg_reminders_json")
    private val gson = Gson()

    // A missing key becomes an empty string, which decode turns into an empty list, so observers
    // never see null.
    val reminders: Flow<List<EpgReminder>> = context.epgReminderDataStore.data.map { prefs ->
        decode(prefs[KEY_REMINDERS] ?: "")
    }

    suspend fun getReminders(): List<EpgReminder> = reminders.first()

    suspend fun saveReminder(reminder: EpgReminder) {
        // Removing any entry with the same id first makes a save an upsert, not a duplicate.
        val current = getReminders().filter { it.id != reminder.id }
        // Drop reminders that are more than an hour old, then add the new one.
        val updated = current
            .filter { it.remindAtTimestamp > System.currentTimeMillis() / 1000 - 3600 }
            .toMutableList()
        updated.add(reminder)
        // The list is sorted ascending before the cut below, so take(200) keeps the 200 earliest
        // reminders.
        updated.sortBy { it.remindAtTimestamp }
        context.epgReminderDataStore.edit { it[KEY_REMINDERS] = gson.toJson(updated.take(200)) }
        // The alarm is set only after the write to DataStore has finished.
        schedule(reminder)
    }

    suspend fun cancelReminder(reminderId: String) {
        // Cancelling removes just this id and does not prune old reminders the way saving does.
        val current = getReminders().filter { it.id != reminderId }
        context.epgReminderDataStore.edit { it[KEY_REMINDERS] = gson.toJson(current) }
        cancelAlarm(reminderId)
    }

    // ───── alarm plumbing ───────────────────────────────────────────────

    private fun schedule(reminder: EpgReminder) {
        // The stored seconds are turned into milliseconds for AlarmManager, and a time that is now
        // or past gets no alarm.
        val triggerAt = reminder.remindAtTimestamp * 1000L
        if (triggerAt <= System.currentTimeMillis()) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = pendingIntentFor(reminder)

        // setAndAllowWhileIdle also fires during Doze; if scheduling
        // throws a SecurityException we fall back to a plain set().
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        } catch (_: SecurityException) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        }
    }

    private fun cancelAlarm(reminderId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, EpgReminderReceiver::class.java).apply {
            putExtra(EXTRA_REMINDER_ID, reminderId)
        }
        // Intent matching ignores extras, so this PendingIntent matches the one built in
        // pendingIntentFor through the same receiver class and request code, and cancel removes
        // that alarm.
        val pending = PendingIntent.getBroadcast(
            context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pending)
    }

    private fun pendingIntentFor(reminder: EpgReminder): PendingIntent {
        val intent = Intent(context, EpgReminderReceiver::class.java).apply {
            putExtra(EXTRA_REMINDER_ID, reminder.id)
            putExtra(EXTRA_TITLE, reminder.programTitle)
            putExtra(EXTRA_CHANNEL, reminder.channelName)
            putExtra(EXTRA_START, reminder.programStartTimestamp)
            putExtra(EXTRA_STOP, reminder.programStopTimestamp)
            // Direct-zap fields — identify the channel to tune to.
            putExtra(EXTRA_STREAM_ID, reminder.streamId)
            putExtra(EXTRA_CHANNEL_ICON, reminder.channelIcon)
            putExtra(EXTRA_CATEGORY_ID, reminder.categoryId)
            putExtra(EXTRA_DIRECT_SOURCE, reminder.directSource)
            putExtra(EXTRA_AUTO_ZAP, reminder.autoZap)
        }
        // FLAG_UPDATE_CURRENT swaps in the new extras when the same id is saved again, and
        // AlarmManager replaces the earlier alarm that used the matching PendingIntent.
        return PendingIntent.getBroadcast(
            context,
            reminder.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // A blank value, malformed JSON, or a null parse result all give an empty list instead of an
    // exception.
    private fun decode(json: String): List<EpgReminder> {
        if (json.isBlank()) return emptyList()
        return try {
            val type = object : TypeToken<List<EpgReminder>>() {}.type
            gson.fromJson<List<EpgReminder>>(json, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    companion object {
        /**
         * These keys name the extras the receiver reads from the alarm's broadcast Intent.
         */
        const val EXTRA_REMINDER_ID = "reminder_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CHANNEL = "channel"
        const val EXTRA_START = "start"
        const val EXTRA_STOP = "stop"

        // Direct-zap extras — identify the program's channel so the
        // reminder can lead straight to it.
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_CHANNEL_ICON = "channel_icon"
        const val EXTRA_CATEGORY_ID = "category_id"
        const val EXTRA_DIRECT_SOURCE = "direct_source"
        const val EXTRA_AUTO_ZAP = "auto_zap"
    }
}
