/*
 * Turns a reminder broadcast into a high-priority notification. When auto-zap is requested with a
 * positive stream id, it also launches MainActivity straight onto that stream. onReceive reads the
 * extras keyed by EpgReminderRepository, formats the start time and makes sure the notification
 * channel exists through createChannel. It then builds one Intent that serves both the direct
 * launch and the notification's tap action. On Android 13 and later, if notification permission is
 * missing, it stops after the launch attempt and posts nothing.
 */
package com.vallador.player.ui.epg

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.vallador.player.R
import com.vallador.player.data.repository.EpgReminderRepository
import com.vallador.player.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EpgReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A blank or missing title or channel falls back to fixed wording, so the notification
        // text never reads empty.
        val title = intent.getStringExtra(EpgReminderRepository.EXTRA_TITLE).orEmpty().ifBlank { "Programme" }
        val channel = intent.getStringExtra(EpgReminderRepository.EXTRA_CHANNEL).orEmpty().ifBlank { "your channel" }
        // start is in seconds and is multiplied by 1000 before formatting; 0, which is also the
        // default when the extra is absent, prints "soon" instead of a time.
        val start = intent.getLongExtra(EpgReminderRepository.EXTRA_START, 0L)
        val streamId = intent.getIntExtra(EpgReminderRepository.EXTRA_STREAM_ID, 0)
        val channelIcon = intent.getStringExtra(EpgReminderRepository.EXTRA_CHANNEL_ICON).orEmpty()
        val categoryId = intent.getStringExtra(EpgReminderRepository.EXTRA_CATEGORY_ID).orEmpty()
        val directSource = intent.getStringExtra(EpgReminderRepository.EXTRA_DIRECT_SOURCE).orEmpty()
        // Auto-zap needs both the extra flag and a positive stream id; a missing id defaults to 0,
        // which turns it off.
        val autoZap = intent.getBooleanExtra(EpgReminderRepository.EXTRA_AUTO_ZAP, false) && streamId > 0
        val clock = if (start > 0L) SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(start * 1000L)) else "soon"

        createChannel(context)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP removes
            // activities above an existing MainActivity instead of stacking another on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Without auto-zap the intent carries no action or extras and just opens the app.
            if (autoZap && streamId > 0) {
                action = MainActivity.ACTION_EPG_AUTO_ZAP
                putExtra(MainActivity.EXTRA_AUTO_ZAP_STREAM_ID, streamId)
                putExtra(MainActivity.EXTRA_AUTO_ZAP_CHANNEL_NAME, channel)
                putExtra(MainActivity.EXTRA_AUTO_ZAP_CHANNEL_ICON, channelIcon)
                putExtra(MainActivity.EXTRA_AUTO_ZAP_CATEGORY_ID, categoryId)
                putExtra(MainActivity.EXTRA_AUTO_ZAP_DIRECT_SOURCE, directSource)
            }
        }

        if (autoZap && streamId > 0) {
            // Any exception from the direct launch is swallowed, so the notification below is
            // still attempted.
            runCatching { context.startActivity(openIntent) }
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        // The request code is the notification id. Extras are not part of PendingIntent
        // matching, so a shared code would let FLAG_UPDATE_CURRENT give an earlier notification
        // the newest reminder's extras.
        val notificationId = title.hashCode() xor channel.hashCode()
        // FLAG_IMMUTABLE is mandatory for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already
        // exists.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Both the title and the expanded text switch wording on autoZap, while the short text
        // always shows the channel and the clock.
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_xstream_2)
            .setContentTitle(if (autoZap) "Auto-zapping: $title" else "Starting soon: $title")
            .setContentText("$channel · $clock")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    if (autoZap) "$title is starting on $channel. Opening channel now." else "$title starts on $channel at $clock."
                )
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // A reminder with the same title and channel produces the same id, so it replaces the
        // earlier notification rather than adding a second one.
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    private fun createChannel(context: Context) {
        // Notification channels exist only from API 26 (O); older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returning early means a channel that already exists keeps the name and importance it was
        // first created with.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "EPG Reminders",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications before selected EPG programmes start"
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Used by both the builder and createChannel; a different value would create a separate
         * channel.
         */
        private const val CHANNEL_ID = "epg_reminders"
    }
}
