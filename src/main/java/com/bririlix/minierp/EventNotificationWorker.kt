package com.bririlix.minierp

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.bridge.EventNotifier
import app.bridge.PushSupport
import org.json.JSONObject

/** Asks the server for events after the last one shown and notifies each. */
class EventNotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        return try {
            val token = PushSupport.getPushPrefs(ctx).getString("notification_token", null).orEmpty()
            // Without a token there is nothing to ask for.
            if (token.isBlank()) return Result.success()
            val afterId = ctx.getSharedPreferences(EventNotifier.PREFS, Context.MODE_PRIVATE).getInt(EventNotifier.LAST_ID_KEY, 0)
            val response = MainActivity.sendJson(
                "/miniapp/api/notification-events.php",
                JSONObject().put("token", token).put("after_id", afterId),
            )
            when {
                // The token is no longer valid; retrying would not help.
                response.code == 401 || response.code == 403 -> Result.success()
                response.code in 200..299 && response.json.optBoolean("ok") -> {
                    val events = response.json.optJSONArray("events")
                    for (i in 0 until (events?.length() ?: 0)) {
                        val event = events!!.getJSONObject(i)
                        EventNotifier.notifyOnce(
                            ctx,
                            event.optInt("id"),
                            event.optString("title"),
                            event.optString("body"),
                            event.optString("target_url"),
                        )
                    }
                    Result.success()
                }
                else -> Result.retry()
            }
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
