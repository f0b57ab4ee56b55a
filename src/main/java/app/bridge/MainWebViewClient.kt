/*
 * Controls navigation and the page lifecycle for the app's WebView. URLs that
 * MainActivity.isAllowedUri rejects are opened externally and kept out of the WebView. Once an
 * allowed page finishes, launch overlays are cleared, and pages outside the public entry views
 * also set up biometric, push and location state. Starting the logout page tears that state down
 * again. Main-frame load errors and any SSL error show the activity's error view.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.work.WorkManager
import app.location.PermissionUtils
import com.bririlix.minierp.BackgroundLocationService
import com.bririlix.minierp.MainActivity
import java.util.Locale

class MainWebViewClient(val activity: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL returns true, which blocks the load without opening anything.
        // Allowed URIs return false so the WebView loads them, and all others are opened
        // externally instead.
        if (request != null) {
            val uri = request.url
            if (uri != null) {
                if (MainActivity.isAllowedUri(uri)) {
                    return false
                }
                MainActivity.openExternalUri(activity, uri)
            }
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null) {
            val uri: Uri? = Uri.parse(url)
            if (uri != null) {
                if (MainActivity.isAllowedUri(uri)) {
                    return false
                }
                MainActivity.openExternalUri(activity, uri)
            }
        }
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (url != null) {
            val uri = Uri.parse(url)
            if (MainActivity.isAllowedUri(uri)) {
                activity.onAppPageLoaded()
                // The script removes the launch and drawer classes and the launch element.
                // Optional chaining tolerates a missing body or element.
                view?.evaluateJavascript(
                    "(()=>{document.documentElement.classList.remove('mini-ios-launch-active','mini-ios-launch-leaving');document.body?.classList.remove('nav-open','notification-open');document.getElementById('miniIosLaunch')?.remove();})()",
                    null
                )
                val path = uri.path ?: ""
                val queryParameter = uri.getQueryParameter("view") ?: ""
                // Using Locale.ROOT keeps the lower-casing independent of the device language. A
                // missing view value becomes an empty string.
                val pageView = queryParameter.lowercase(Locale.ROOT)

                // Entry pages and the login/register/privacy views are public and skip the session setup below.
                val isPublicEntryView = listOf("/minilomezh/", "/minilomezh/index.php").contains(path) &&
                    (pageView.isEmpty() || listOf("login", "register", "privacy").contains(pageView))
                val isPublicPage = listOf("/minilomezh/login.php", "/minilomezh/register.php", "/minilomezh/privacy.php").contains(path)
                // Example: /minilomezh/index.php?view=Login is public and skipped. The same path
                // with ?view=dashboard, or any other page under /minilomezh/, gets the session
                // setup.
                if (path.startsWith("/minilomezh/") && !isPublicEntryView && !isPublicPage) {
                    activity.getSharedPreferences("minilomezh_secure_access", Context.MODE_PRIVATE).edit().putBoolean("biometric_ready", true).apply()

                    val biometricToken = if (activity.isBiometricAvailable()) activity.prefs.getString("biometric_token", null) else null
                    // Without biometrics, or with a blank token, the page's data-csrf value (or an
                    // empty string) is passed to JsValueCallback with code 1.
                    if (biometricToken == null || biometricToken.isBlank()) {
                        activity.binding.webView.evaluateJavascript("document.body?.dataset?.csrf || ''", JsValueCallback(activity, 1))
                    }

                    val notificationToken = activity.prefs.getString("notification_token", null) ?: ""
                    val notificationAppVersion = activity.prefs.getString("notification_app_version", null) ?: ""

                    // Push work starts only for a stored token that was saved with exactly the app
                    // version compared here. A token saved under any other version is removed, and
                    // the CSRF value is then passed to code 2 instead, just as when no token
                    // exists.
                    if (!notificationToken.isBlank() && notificationAppVersion == "1.0.4") {
                        PushSupport.markSessionActive(activity)
                        EventNotifier.schedulePeriodic(activity)
                        EventNotifier.enqueueNow(activity)
                        PermissionUtils.syncTracking(activity)
                    } else {
                        if (!notificationToken.isBlank()) {
                            activity.prefs.edit().remove("notification_token").remove("notification_app_version").apply()
                        }
                        activity.binding.webView.evaluateJavascript("document.body?.dataset?.csrf || ''", JsValueCallback(activity, 2))
                    }
                }
                // This is posted 250 ms later for every allowed page, public or not.
                activity.handler.postDelayed(ActivityUiRunnable(activity, 7), 250L)
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.binding.errorView.visibility = View.GONE

        val path = url?.let { Uri.parse(it).path }
        // Logout is handled when its page starts loading. The path must match exactly, and
        // Uri.path leaves out any query string.
        if (path == "/minilomezh/logout.php") {
            val pushContext = activity.applicationContext
            pushContext.getSharedPreferences("minilomezh_push_state", Context.MODE_PRIVATE).edit().putBoolean("session_active", false).apply()
            val registrationToken = PushSupport.getPushPrefs(pushContext).getString("fcm_registration_token", null) ?: ""
            // registerDevice is called with false only if a registration token is stored.
            if (!registrationToken.isBlank()) {
                PushSupport.registerDevice(pushContext, registrationToken, false)
            }
            WorkManager.getInstance(activity).cancelUniqueWork("minilomezh-event-notifications")
            WorkManager.getInstance(activity).cancelUniqueWork("minilomezh-event-notifications-now")
            activity.applicationContext.getSharedPreferences("minilomezh_background_location", Context.MODE_PRIVATE).edit().putBoolean("tracking_consent", false).apply()
            activity.applicationContext.getSharedPreferences("minilomezh_background_location", Context.MODE_PRIVATE).edit().remove("last_uploaded_bucket").apply()
            // runCatching keeps a failure here from skipping the service stop and the biometric
            // cleanup that follow.
            runCatching {
                PermissionUtils.locationQueuePrefs(activity.applicationContext).edit().remove("background_location_queue_v1").apply()
            }
            activity.applicationContext.stopService(Intent(activity, BackgroundLocationService::class.java))
            activity.getSharedPreferences("minilomezh_secure_access", Context.MODE_PRIVATE).edit().putBoolean("biometric_ready", false).apply()
            // These are the keys that onPageFinished and biometricState read, so later pages find
            // no biometric or notification token.
            activity.prefs.edit().remove("biometric_token").remove("biometric_user").remove("notification_token").remove("notification_app_version").apply()
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Failures of subresources such as images are ignored.
        if (request != null && request.isForMainFrame) {
            MainActivity.showErrorView(activity)
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Every SSL error cancels the load and shows the error view, and none is allowed to
        // proceed.
        handler?.cancel()
        MainActivity.showErrorView(activity)
    }
}
