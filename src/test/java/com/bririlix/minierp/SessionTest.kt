/*
 * Robolectric tests of session handling in MainActivity. When a signed-in page finishes loading,
 * the app reads the page's CSRF value and enrols biometric and notification tokens with the
 * server; it also marks the push session active and schedules periodic event checks. Loading the
 * logout page undoes all of this, and biometric login trades the stored token for a fresh one and
 * opens the home page the server returns. The tests feed page events through the WebViewClient and
 * JavaScript value callbacks directly, and read results from SharedPreferences, WorkManager and
 * the server state.
 */
package com.bririlix.minierp

import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.bridge.AppBridge
import app.bridge.JsValueCallback
import app.bridge.PushSupport
import app.location.PermissionUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

class SessionTest : AppTestBase() {
    private val sessionPage = "https://erp.example/minilomezh/dashboard.php"

    /** A session page finishes loading and hands its CSRF value to both enrolment callbacks. */
    private fun finishSessionPage(activity: MainActivity, csrf: String, url: String = sessionPage) {
        val web = shadowOf(activity.binding.webView)
        web.webViewClient.onPageFinished(activity.binding.webView, url)
        // JSONObject.quote gives the quoted string form that evaluateJavascript reports; one
        // callback is built directly with index 1, and the other is the last one the WebView
        // received.
        JsValueCallback(activity, 1).onReceiveValue(JSONObject.quote(csrf))
        web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(csrf))
        // Blocks on an empty task submitted to the activity executor; the assertions that follow
        // rely on this to see the enrolment results.
        activity.executor.submit {}.get()
    }

    /**
     * The flag the app keeps in the secure access preferences once biometric access is set up; it
     * reads as false when absent.
     */
    private fun secureReady() = app.getSharedPreferences("minilomezh_secure_access", Context.MODE_PRIVATE)
        .getBoolean("biometric_ready", false)

    private fun enrollBiometric(activity: MainActivity): String {
        // Enrols directly with the server and stores the token where the activity keeps it,
        // without going through a page load.
        val json = MainActivity.sendJson("/miniapp/api/biometric-enroll.php", JSONObject(), csrf()).json
        activity.prefs.edit().putString("biometric_token", json.getString("token")).apply()
        return json.getString("token")
    }

    @Test
    fun sessionPageEnrolsBiometricsAndNotifications() {
        val activity = launch()
        finishSessionPage(activity, csrf())

        assertTrue(secureReady())
        // A length of at least 20 shows that a real token was stored, not an empty string.
        assertTrue(activity.prefs.getString("biometric_token", null).orEmpty().length >= 20)
        assertEquals("1.0.4", activity.prefs.getString("notification_app_version", null))
        // The token written here is the one push registration reads.
        assertEquals(
            activity.prefs.getString("notification_token", null),
            PushSupport.getPushPrefs(app).getString("notification_token", null)
        )
        assertTrue(app.getSharedPreferences("minilomezh_push_state", 0).getBoolean("session_active", false))
        // The periodic work is distinct from the immediate check named with the -now suffix, which
        // NotificationTest runs.
        val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("minilomezh-event-notifications").get()
        assertEquals(WorkInfo.State.ENQUEUED, works.single().state)
    }

    @Test
    fun enrolmentRulesForPublicPagesVersionsAndRefusals() {
        val activity = launch()
        // A login view URL is not a session page, so loading it enrols nothing.
        shadowOf(activity.binding.webView).webViewClient
            .onPageFinished(activity.binding.webView, "https://erp.example/minilomezh/index.php?view=Login")
        assertFalse(secureReady())

        // A CSRF the server never issued: ok:false leaves the stores as they were.
        finishSessionPage(activity, "not-a-session-csrf-value-000")
        assertNull(activity.prefs.getString("notification_token", null))
        assertNull(activity.prefs.getString("biometric_token", null))

        // A token saved by another app version is dropped and enrolled again.
        activity.prefs.edit().putString("notification_token", "old-token").putString("notification_app_version", "1.0.3").apply()
        finishSessionPage(activity, csrf())
        val token = activity.prefs.getString("notification_token", null)
        assertNotEquals("old-token", token)
        assertEquals("1.0.4", activity.prefs.getString("notification_app_version", null))
    }

    @Test
    fun logoutTearsTheSessionDown() {
        val activity = launch()
        finishSessionPage(activity, csrf())
        val token = activity.prefs.getString("notification_token", null)!!
        // Seeds an FCM token, location consent, an upload bucket and a queued location, so the
        // test can show that logout clears each of them.
        PushSupport.getPushPrefs(app).edit().putString("fcm_registration_token", "fcm-1").apply()
        app.getSharedPreferences("minilomezh_background_location", 0).edit()
            .putBoolean("tracking_consent", true).putLong("last_uploaded_bucket", 7).apply()
        PermissionUtils.locationQueuePrefs(app).edit().putString("background_location_queue_v1", "[{}]").apply()

        // Logout is detected as soon as the logout page starts loading, before it finishes.
        shadowOf(activity.binding.webView).webViewClient
            .onPageStarted(activity.binding.webView, "https://erp.example/minilomezh/logout.php", null)
        // Waits on the push executor for the deactivation that logout sends to the server.
        PushSupport.executor.submit {}.get()

        // The device record stays on the server with its FCM token but is marked inactive.
        val fcm = standIn("/stand-in/state").getJSONObject("fcm").getJSONObject(token)
        assertEquals("fcm-1", fcm.getString("fcm_token"))
        assertFalse(fcm.getBoolean("active"))
        assertFalse(app.getSharedPreferences("minilomezh_push_state", 0).getBoolean("session_active", true))
        val works = WorkManager.getInstance(app)
        assertEquals(WorkInfo.State.CANCELLED, works.getWorkInfosForUniqueWork("minilomezh-event-notifications").get().single().state)
        assertEquals(WorkInfo.State.CANCELLED, works.getWorkInfosForUniqueWork("minilomezh-event-notifications-now").get().single().state)
        val location = app.getSharedPreferences("minilomezh_background_location", 0)
        assertFalse(location.getBoolean("tracking_consent", true))
        assertFalse(location.contains("last_uploaded_bucket"))
        assertFalse(PermissionUtils.locationQueuePrefs(app).contains("background_location_queue_v1"))
        // Logout must also stop BackgroundLocationService.
        assertEquals(BackgroundLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(secureReady())
        // Every locally kept token, the user label and the stored app version are removed.
        for (key in listOf("biometric_token", "biometric_user", "notification_token", "notification_app_version")) {
            assertFalse(key, activity.prefs.contains(key))
        }
    }

    @Test
    fun biometricLoginOpensTheHomePageWithAFreshToken() {
        val activity = launch()
        val oldToken = enrollBiometric(activity)
        val bridge = AppBridge(activity)
        // biometricState returns a JSON string whose ready field is true once a token is stored.
        assertEquals(true, JSONObject(bridge.biometricState()).getBoolean("ready"))

        bridge.authenticateForLogin()
        idleUntil { true }
        // Completes the pending BiometricPrompt successfully, after which the app logs in with the
        // stored token.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { shadowOf(activity.binding.webView).lastLoadedUrl.contains("dashboard.php") }

        // The relative home URL from the login reply is resolved against the server base, and the
        // token used for login is replaced by the one the reply returned.
        assertEquals("https://erp.example/miniapp/dashboard.php?vertical=cafe", shadowOf(activity.binding.webView).lastLoadedUrl)
        assertNotEquals(oldToken, activity.prefs.getString("biometric_token", null))
        idleUntil { scripts(activity).contains("minilomezh:biometric-result") && scripts(activity).contains("\"ok\":true") }

        // A relative path from the page is loaded against the server base.
        bridge.completeAuthenticatedLogin("/miniapp/orders.php")
        idleUntil { shadowOf(activity.binding.webView).lastLoadedUrl == "https://erp.example/miniapp/orders.php" }
    }

    @Test
    fun biometricLoginFailuresAreReportedAndDropTheToken() {
        val activity = launch()
        // With no stored token, login fails at once and the page receives ok false with the
        // biometric_failed text.
        AppBridge(activity).authenticateForLogin()
        idleUntil { scripts(activity).contains("\"ok\":false") }
        assertTrue(scripts(activity).contains(activity.getString(R.string.biometric_failed)))

        // A token the server refuses is removed and the page told.
        activity.prefs.edit().putString("biometric_token", "refused-token").putString("biometric_user", "x").apply()
        // The stored token was never issued by the server, so verification fails, and the user
        // label is removed together with the token.
        activity.verifyBiometricToken()
        idleUntil { !activity.prefs.contains("biometric_token") }
        assertFalse(activity.prefs.contains("biometric_user"))
        idleUntil { scripts(activity).contains("minilomezh:secure-access-cleared") }
    }
}
