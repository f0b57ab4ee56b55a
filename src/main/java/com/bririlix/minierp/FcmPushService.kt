/*
 * Saves each non-blank registration token and registers it as active. While the session_active
 * flag is set, it turns each push into an id, title, body and URL for EventNotifier.notifyOnce,
 * and falls back to EventNotifier.enqueueNow for contentless pushes and deleted messages.
 */
package com.bririlix.minierp

import android.content.Context
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.bridge.EventNotifier
import app.bridge.PushSupport
import java.util.HashMap
import kotlin.math.absoluteValue

class FcmPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        if (token.isBlank()) return
        val ctx = applicationContext
        PushSupport.getPushPrefs(ctx).edit { putString("fcm_registration_token", token) }
        PushSupport.registerDevice(ctx, token, active = true)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Pushes are ignored while no user session is active.
        if (!getSharedPreferences("minilomezh_push_state", Context.MODE_PRIVATE).getBoolean("session_active", false)) {
            return
        }
        val data = HashMap(message.data)

        // Numeric event id from the payload, else the message id's hash (never below 1).
        val eventId = data["event_id"]?.toIntOrNull()
            ?: data["id"]?.toIntOrNull()
            ?: message.messageId.orEmpty().hashCode().absoluteValue.coerceAtLeast(1)
        // Payload keys win over the notification block, so a data-only message still has text;
        // title and body otherwise fall back to empty.
        val title = data["title"] ?: message.notification?.title.orEmpty()
        val body = data["body"] ?: message.notification?.body.orEmpty()
        val targetUrl = data["target_url"] ?: data["url"]
            ?: "https://portal.example/erp/events.php"

        // A push with neither title nor body, such as a data-only ping, goes to enqueueNow instead
        // of notifyOnce.
        if (title.isBlank() && body.isBlank()) {
            EventNotifier.enqueueNow(this)
            return
        }

        EventNotifier.notifyOnce(this, eventId, title, body, targetUrl)
    }

    override fun onDeletedMessages() {
        EventNotifier.enqueueNow(this)
    }
}
