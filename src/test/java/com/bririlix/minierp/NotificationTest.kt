/*
 * Robolectric tests of event notifications from three sources: a WorkManager job that fetches new
 * server events, notifications the page asks for through AppBridge, and FCM messages handled by
 * FcmPushService. Each test first sets up server state with the base class's standIn and sendJson
 * calls, and stores a notification token in the push preferences. It then drives the code and
 * checks the shadow NotificationManager or the unique work named for immediate checks. That work
 * only runs once runNowWork declares its constraints met, so tests that expect a posted
 * notification call runNowWork after enqueueing.
 */
package com.bririlix.minierp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.bridge.AppBridge
import app.bridge.EventNotifier
import app.bridge.PushSupport
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class NotificationTest : AppTestBase() {
    /**
     * The property reads the notifications anew on each access, so an assertion sees everything
     * posted up to that point; single() then also proves exactly one notification was posted.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun storeNotificationToken(): String {
        // Enrols with the server using the base class's CSRF value, then saves the returned token
        // under the push preference key the notifier and push code read.
        val token = MainActivity.sendJson("/miniapp/api/notification-enroll.php", JSONObject(), csrf()).json.getString("token")
        PushSupport.getPushPrefs(app).edit().putString("notification_token", token).apply()
        return token
    }

    private fun runNowWork() {
        // single() fails if the unique work was never enqueued or holds more than one entry, and
        // the test driver does not run constrained work until its constraints are declared met.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("minilomezh-event-notifications-now").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    }

    private fun nowWorkState() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("minilomezh-event-notifications-now").get().singleOrNull()?.state

    @Test
    fun workerNotifiesNewServerEventsAndATapOpensTheTarget() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        storeNotificationToken()
        // The last event id the notifier has handled, 0 when none is stored; the new event must
        // have a higher id or the worker would skip it, which the assertion below checks.
        val after = app.getSharedPreferences(EventNotifier.PREFS, 0).getInt(EventNotifier.LAST_ID_KEY, 0)
        val id = standIn("/stand-in/events", JSONObject().put("title", "سفارش تازه").put("body", "سفارش ۱۲ ثبت شد")
            .put("target_url", "https://erp.sampleco.example/miniapp/orders.php?id=12")).getInt("id")
        assertTrue(id > after)

        EventNotifier.enqueueNow(app)
        runNowWork()
        assertEquals(WorkInfo.State.SUCCEEDED, nowWorkState())
        val posted = notifications.single()
        assertEquals("سفارش تازه", posted.extras.getString(Notification.EXTRA_TITLE))

        // The content intent is unwrapped to the Intent it would launch; launching MainActivity
        // with it must load the event's target URL in the WebView.
        val tap = shadowOf(posted.contentIntent).savedIntent
        val activity = launch(tap)
        assertEquals("https://erp.sampleco.example/miniapp/orders.php?id=12", shadowOf(activity.binding.webView).lastLoadedUrl)
    }

    @Test
    fun pageNotificationsAndPermissionRules() {
        val activity = launch()
        val bridge = AppBridge(activity)
        // Without POST_NOTIFICATIONS on API 33+ nothing is shown and the id stays eligible.
        assertFalse(bridge.showEventNotification(5, "t", "b", "https://erp.sampleco.example/miniapp/a.php"))
        // The first call returned false for lack of the permission, so the same id 5 is still
        // accepted later once the permission is granted.
        bridge.requestNotificationPermission()
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity, granted = false)
        // Refusing the runtime request must produce a toast that mentions notifications.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("اعلان"))

        grant(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, id 5 is posted even with a target on a foreign host; the
        // last assertion shows that the target is replaced by the events page rather than the call
        // being refused.
        assertTrue(bridge.showEventNotification(5, "t", "b", "https://evil.example/x"))
        // After 5 has been shown, a repeated 5, the lower 4 and 0 are all refused, so exactly one
        // notification exists.
        assertFalse(bridge.showEventNotification(5, "again", "b", "https://erp.sampleco.example/miniapp/a.php"))
        assertFalse(bridge.showEventNotification(4, "older", "b", "https://erp.sampleco.example/miniapp/a.php"))
        assertFalse(bridge.showEventNotification(0, "zero", "b", "https://erp.sampleco.example/miniapp/a.php"))
        val posted = notifications.single()
        assertEquals("https://erp.sampleco.example/miniapp/events.php",
            shadowOf(posted.contentIntent).savedIntent.getStringExtra("notification_target_url"))
    }

    @Test
    fun pushIsNotifiedWhileASessionIsActiveAndNewTokensRegister() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val token = storeNotificationToken()
        // create() on the built service gives a live instance without binding, so its callbacks
        // are called directly.
        val service = Robolectric.buildService(FcmPushService::class.java).create().get()
        val message = RemoteMessage.Builder("erp@fcm").addData("event_id", "900").addData("title", "تأیید")
            .addData("body", "درخواست شما تأیید شد").build()

        // With no active session, the data message posts nothing; after markSessionActive, the
        // same message posts a notification titled from its data.
        service.onMessageReceived(message)
        assertTrue(notifications.isEmpty())

        PushSupport.markSessionActive(app)
        service.onMessageReceived(message)
        assertEquals("تأیید", notifications.single().extras.getString(Notification.EXTRA_TITLE))

        service.onNewToken("fcm-new")
        // Blocks until an empty task on the push executor has run; the checks below rely on this
        // to see the registration started by onNewToken.
        PushSupport.executor.submit {}.get()
        assertEquals("fcm-new", PushSupport.getPushPrefs(app).getString("fcm_registration_token", null))
        // The server state lists devices keyed by notification token, so the new FCM token must be
        // stored against the token enrolled above and marked active.
        val registered = standIn("/stand-in/state").getJSONObject("fcm").getJSONObject(token)
        assertEquals("fcm-new", registered.getString("fcm_token"))
        assertTrue(registered.getBoolean("active"))
    }

    @Test
    fun blankPushAndDroppedMessagesQueueAnImmediateCheck() {
        // Sets the session flag directly in the preference file the push code reads, instead of
        // calling markSessionActive.
        app.getSharedPreferences("minilomezh_push_state", Context.MODE_PRIVATE).edit().putBoolean("session_active", true).apply()
        val service = Robolectric.buildService(FcmPushService::class.java).create().get()
        // A message with an event id but no title or body posts nothing and instead enqueues the
        // immediate check.
        service.onMessageReceived(RemoteMessage.Builder("erp@fcm").addData("event_id", "901").build())
        assertEquals(WorkInfo.State.ENQUEUED, nowWorkState())
        assertTrue(notifications.isEmpty())

        // Cancelling all work first ensures that the ENQUEUED state below comes from
        // onDeletedMessages and not from the earlier message.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        service.onDeletedMessages()
        assertEquals(WorkInfo.State.ENQUEUED, nowWorkState())
        // The immediate check without a stored token asks nothing and succeeds.
        runNowWork()
        assertEquals(WorkInfo.State.SUCCEEDED, nowWorkState())
    }
}
