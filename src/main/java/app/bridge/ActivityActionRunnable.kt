/*
 * Carries out one numbered request against MainActivity, where data is a URL, a script, a token, a
 * purchase request, a notification target or text to speak, depending on the action code. The
 * server actions (3, 8, 9) call postJson, store the returned token in the activity's prefs and
 * then schedule follow-up work. Login (action 3) continues through activity.handler: it posts
 * action 7 on success and ActivityUiRunnable action 2 on failure.
 */
package app.bridge

import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import java.net.URL
import app.location.PermissionUtils
import org.json.JSONObject

class ActivityActionRunnable(
    val activity: MainActivity,
    val data: String,
    val action: Int,
) : Runnable {

    override fun run() {
        when (action) {
            // Resolves data against the fixed mini-app base URL. A relative path such as
            // orders.php lands in the base's miniapp directory and drops the base's query, while
            // an absolute URL in data replaces the base entirely.
            0 -> {
                activity.binding.webView.loadUrl(URL(URL("https://erp.example/miniapp/?vertical=cafe"), data).toString())
            }

            1 -> {
                // binding is lateinit and may not be set yet
                val binding = try {
                    activity.binding
                } catch (notReady: UninitializedPropertyAccessException) {
                    null
                }
                // Skips the script when the binding has not been set yet or the activity is
                // destroyed, so a late post never touches a dead WebView.
                if (binding != null && !activity.destroyed) {
                binding.webView.evaluateJavascript(data, null)
            }
            }

            2 -> {
                // binding is lateinit and may not be set yet
                val binding = try {
                    activity.binding
                } catch (notReady: UninitializedPropertyAccessException) {
                    null
                }
                if (binding != null && !activity.destroyed) {
                binding.webView.evaluateJavascript(data, null)
            }
            }

            3 -> {
                // Exchanges the token in data for a fresh one. Any exception lands in the catch
                // below, including a reply without ok or a missing token field read by getString.
                try {
                    val device = activity.buildDeviceInfo()
                    val payload = JSONObject().put("token", data).put("device", device)
                    val json = activity.postJson("/miniapp/api/biometric-login.php", payload, "")
                    if (!json.optBoolean("ok")) {
                        throw IllegalStateException(json.optString("error"))
                    }
                    // Overwrites the stored token and user label, so later reads of
                    // biometric_token see the newly issued value.
                    activity.prefs.edit()
                        .putString("biometric_token", json.getString("token"))
                        .putString("biometric_user", json.optString("user_label"))
                        .apply()
                    // The target is chosen in this order: a URL the activity was holding, then the
                    // server's home_url, then the fixed mini-app address. The pending URL is
                    // cleared first, so it serves one login only.
                    val targetUrl = activity.pendingTargetUrl
                        ?: json.optString("home_url", "https://erp.example/miniapp/?vertical=cafe")
                    activity.pendingTargetUrl = null
                    activity.handler.post(ActivityActionRunnable(activity, targetUrl, 7))
                } catch (exception: Exception) {
                    // A failed login forgets the token and label, so ActivityUiRunnable action 4
                    // reports failure until a new token is stored.
                    activity.prefs.edit().remove("biometric_token").remove("biometric_user").apply()
                    val message = exception.message ?: activity.getString(R.string.biometric_failed)
                    activity.dispatchBiometricResult(message, false)
                    activity.handler.post(ActivityUiRunnable(activity, 2))
                }
            }

            4 -> {
                activity.handlePurchaseRequest(data)
            }

            5 -> {
                activity.binding.webView.evaluateJavascript(data, null)
            }

            6 -> {
                activity.binding.webView.evaluateJavascript(data, null)
            }

            7 -> {
                // Reports success with an empty message, then opens the target chosen by action 3.
                activity.dispatchBiometricResult("", true)
                activity.openNotificationTarget(data)
            }

            8 -> {
                // Enrolls the device for biometric login. Data goes in postJson's third argument,
                // which PurchaseVerifyRunnable fills with its API token and action 3 leaves empty.
                try {
                    val device = activity.buildDeviceInfo()
                    val json = activity.postJson(
                        "/miniapp/api/biometric-enroll.php",
                        JSONObject().put("device", device),
                        data
                    )
                    if (!json.optBoolean("ok")) {
                        throw IllegalStateException(json.optString("error"))
                    }
                    activity.prefs.edit()
                        .putString("biometric_token", json.getString("token"))
                        .putString("biometric_user", json.optString("user_label"))
                        .apply()
                    // Notifier scheduling runs only after a token was stored; any earlier failure
                    // skips it silently.
                    EventNotifier.schedulePeriodic(activity)
                    EventNotifier.enqueueNow(activity)
                } catch (ignored: Throwable) {
                    // Enrollment errors are ignored
                }
            }

            9 -> {
                // Works like action 8, but on success it also marks the push session active and
                // starts the location service. None of this runs if the request or token read
                // fails.
                try {
                    val device = activity.buildDeviceInfo()
                    val json = activity.postJson(
                        "/miniapp/api/notification-enroll.php",
                        JSONObject().put("device", device),
                        data
                    )
                    if (!json.optBoolean("ok")) {
                        throw IllegalStateException(json.optString("error"))
                    }
                    activity.prefs.edit()
                        .putString("notification_token", json.getString("token"))
                        .putString("notification_app_version", "1.0.4")
                        .apply()
                    PushSupport.markSessionActive(activity)
                    EventNotifier.schedulePeriodic(activity)
                    EventNotifier.enqueueNow(activity)
                    PermissionUtils.startLocationService(activity)
                } catch (ignored: Throwable) {
                    // Enrollment errors are ignored
                }
            }

            10 -> {
                activity.binding.webView.evaluateJavascript(data, null)
            }

            11 -> {
                activity.handlePurchaseRequest(data)
            }

            12 -> {
                activity.openNotificationTarget(data)
            }

            else -> {
                // Every unlisted code, including negatives and values above 12, speaks data aloud.
                activity.speakText(data)
            }
        }
    }
}
