/*
 * Posts high-priority event notifications that open MainActivity at a checked URL, and schedules
 * EventNotificationWorker runs through WorkManager, both immediately and every 15 minutes.
 * notifyOnce is the gate: it compares the event id with the last id kept in shared preferences,
 * calls showNotification, and records the id only once a notification was actually posted.
 * showNotification creates the channel itself and passes the target URL through sanitizeUrl, so
 * callers need no setup first.
 */
package app.bridge

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.bririlix.minierp.EventNotificationWorker
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import java.util.concurrent.TimeUnit

object EventNotifier {
    private const val CHANNEL_ID = "minilomezh_events_v2"
    const val PREFS = "minilomezh_notification_state"
    const val LAST_ID_KEY = "last_event_id"
    private const val BASELINED_KEY = "notification_baselined"

    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "رخدادهای مینی\u200cنمونه",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "تأییدها، هشدارها و رخدادهای سازمان"
            enableVibration(true)
        }
        // Creating a channel that already exists only updates its name and description and keeps
        // the user's settings, so repeated calls are harmless.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /** یک اجرای فوری و یک‌باره از EventNotificationWorker را در صف می‌گذارد. */
    fun enqueueNow(context: Context) {
        // The request is expedited while quota allows and otherwise runs as ordinary work. Either
        // way it waits for a connected network.
        val request = OneTimeWorkRequestBuilder<EventNotificationWorker>()
            .setConstraints(Constraints(requiredNetworkType = NetworkType.CONNECTED))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // REPLACE cancels any unfinished run under this name, so repeated calls leave one pending
        // immediate check.
        WorkManager.getInstance(context).beginUniqueWork(
            "minilomezh-event-notifications-now",
            ExistingWorkPolicy.REPLACE,
            request,
        ).enqueue()
    }

    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<EventNotificationWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints(requiredNetworkType = NetworkType.CONNECTED))
            .build()
        // UPDATE keeps an existing schedule under this name and applies the new request to it, so
        // calling this again does not restart the 15-minute timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "minilomezh-event-notifications",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun showNotification(
        context: Context,
        id: Int,
        title: String,
        text: String,
        targetUrl: String,
    ): Boolean {
        // On Android 13 and later the runtime permission is required. Without it the method
        // returns false before building anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false

        createChannel(context)
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false

        val intent = Intent(context, MainActivity::class.java)
            .putExtra("notification_target_url", sanitizeUrl(targetUrl))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The event id is the request code, so each event gets its own PendingIntent.
        // UPDATE_CURRENT refreshes the URL extra if the same id is posted again.
        val pending = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.take(120).ifBlank { "رخداد جدید MiniSample" })
            .setContentText(text.take(220))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text.take(1200)))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .build()
        // For positive ids this maps into 10000–59999. For example, 123456 becomes 10000 + 23456 =
        // 33456. Ids 50000 apart share a slot, and the newer one replaces the older.
        context.getSystemService(NotificationManager::class.java).notify(10_000 + (id % 50_000), notification)
        return true
    }

    fun sanitizeUrl(value: String): String {
        val uri = runCatching { Uri.parse(value) }.getOrNull()
        // Accepts only https links on this one host whose path starts with /miniapp/. An http
        // link, another host or a parse failure falls back to the events page.
        return if (uri?.scheme == "https" && uri.host == "erp.sampleco.example" && uri.path.orEmpty().startsWith("/miniapp/")) {
            uri.toString()
        } else {
            "https://erp.sampleco.example/miniapp/events.php"
        }
    }

    /** فقط رخدادی که شناسه‌اش از آخرین شناسهٔ ثبت‌شده بزرگ‌تر باشد اعلان می‌شود. */
    @Synchronized
    fun notifyOnce(
        context: Context,
        id: Int,
        title: String,
        text: String,
        targetUrl: String,
    ): Boolean {
        // Non-positive ids are never shown. The object lock makes the check and the write one
        // step, so two threads cannot both post the same id.
        if (id <= 0) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getInt(LAST_ID_KEY, 0)
        // Ids must strictly increase. With last = 40, ids 40 and 35 are dropped, while 41 is shown
        // and stored.
        if (id <= last) return false
        if (!showNotification(context, id, title, text, targetUrl)) return false
        // The id is stored only after a successful post, so an event blocked by a missing
        // permission stays eligible on a later run.
        prefs.edit().putInt(LAST_ID_KEY, id).putBoolean(BASELINED_KEY, true).apply()
        return true
    }
}
