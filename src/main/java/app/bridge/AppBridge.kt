/*
 * Exposes calls that page JavaScript can make on the host activity. Action calls post an
 * ActivityUiRunnable or ActivityActionRunnable, tagged with a numeric code, onto the activity's
 * handler and return at once, because bridge methods run on a WebView background thread. Queries
 * answer synchronously with strings or a Boolean.
 */
package app.bridge

import android.webkit.JavascriptInterface
import app.location.PermissionUtils
import com.bririlix.minierp.MainActivity
import org.json.JSONObject

class AppBridge(val activity: MainActivity) {

    @JavascriptInterface
    fun authenticateForLogin() {
        activity.handler.post(ActivityUiRunnable(activity, 4))
    }

    @JavascriptInterface
    fun backgroundLocationState(): String {
        PermissionUtils.syncTracking(activity)
        return PermissionUtils.locationState(activity).toString()
    }

    @JavascriptInterface
    fun biometricState(): String {
        val available = activity.isBiometricAvailable()

        // The token is read only when biometrics are available, so ready is false without them
        // even if a token is stored. A blank token also counts as not ready.
        val token = if (available) activity.prefs.getString("biometric_token", null) else null
        val ready = !token.isNullOrBlank()

        // The label is returned even when ready is false, and a missing value becomes an empty
        // string.
        val userLabel: String = activity.prefs.getString("biometric_user", "") ?: ""

        return JSONObject()
            .put("ready", ready)
            .put("userLabel", userLabel)
            .toString()
    }

    @JavascriptInterface
    fun completeAuthenticatedLogin(homeUrl: String) {
        activity.handler.post(ActivityActionRunnable(activity, homeUrl, 12))
    }

    @JavascriptInterface
    fun getInfo(): String {
        val deviceInfo = activity.buildDeviceInfo()
        // Each getString call throws if buildDeviceInfo lacks that key, which fails the whole
        // call. The platform field is a fixed value.
        return JSONObject()
            .put("id", deviceInfo.getString("id"))
            .put("platform", "MINILOMEZH_ANDROID")
            .put("osVersion", deviceInfo.getString("os_version"))
            .put("appVersion", deviceInfo.getString("app_version"))
            .put("manufacturer", deviceInfo.getString("manufacturer"))
            .put("model", deviceInfo.getString("model"))
            .put("storeProvider", activity.storeProvider)
            .toString()
    }

    @JavascriptInterface
    fun releasePageTouch() {
        activity.handler.post(ActivityUiRunnable(activity, 6))
    }

    @JavascriptInterface
    fun requestBackgroundLocation() {
        activity.handler.post(ActivityUiRunnable(activity, 5))
    }

    @JavascriptInterface
    fun requestNotificationPermission() {
        activity.handler.post(ActivityUiRunnable(activity, 3))
    }

    @JavascriptInterface
    fun showEventNotification(eventId: Int, title: String, body: String, targetUrl: String): Boolean {
        // Event ids of zero or below return false and show nothing. Otherwise the target URL is
        // passed through sanitizeUrl before notifyOnce is called.
        return if (eventId <= 0) false
        else EventNotifier.notifyOnce(
            activity,
            eventId,
            title,
            body,
            EventNotifier.sanitizeUrl(targetUrl)
        )
    }
}
