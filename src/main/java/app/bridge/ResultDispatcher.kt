/*
 * Receives activity results for MainActivity and chooses the handling by kind, which is fixed at
 * construction. The result type depends on kind: an ActivityResult for 0 and 1, a permission map
 * for 2, 3 and 5, and a Boolean for 4, 6 and the default, while 7 ignores it. A kind paired with
 * another contract therefore fails at the cast. Branches 0, 2, 3 and the default read and clear
 * the pending state MainActivity kept for the request, then answer the WebView or start follow-up
 * work.
 */
package app.bridge

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import app.location.PermissionUtils
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import org.json.JSONObject

class ResultDispatcher(
    val activity: MainActivity,
    val kind: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        val m = activity
        when (kind) {
            0 -> {val res = result as ActivityResult
                val callback = m.fileChooserCallback
                if (callback != null) {
                    // parseResult yields null on cancel, which tells the WebView no file was
                    // chosen. Clearing the field stops the same callback from being answered
                    // twice.
                    callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data))
                    m.fileChooserCallback = null
                }
            }

            1 -> {val res = result as ActivityResult
                // Any non-OK code, including cancel, is reported to the page as an error.
                if (res.resultCode != Activity.RESULT_OK) {
                    m.dispatchVoiceError("مکالمه صوتی لغو شد.")
                    return
                }
                val text = res.data
                    ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    ?.firstOrNull()
                    ?.trim()
                    .orEmpty()
                if (text.isBlank()) {
                    m.dispatchVoiceError("صدای قابل تشخیصی دریافت نشد.")
                    return
                }
                // Building the detail with JSONObject escapes quotes and newlines, so the
                // recognized text enters the script as a literal object.
                val detail = JSONObject().put("text", text).toString()
                val script = "window.dispatchEvent(new CustomEvent('minilomezh:voice-result',{detail:$detail}));"
                // This is skipped when the activity is destroyed or the binding is gone.
                m.binding?.webView?.takeIf { !m.destroyed }?.evaluateJavascript(script, null)
            }

            2 -> {val permissions = result as Map<*, *>
                // Either fine or coarse location counts as granted.
                val granted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                    permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                val origin = m.pendingGeolocationOrigin
                val callback = m.geolocationCallback
                // Both fields are cleared before the callback runs. The final false asks the
                // WebView not to remember the decision.
                m.pendingGeolocationOrigin = null
                m.geolocationCallback = null
                if (origin != null && callback != null) callback.invoke(origin, granted, false)
            }

            3 -> {val permissions = result as Map<*, *>
                val request = m.permissionRequest
                m.permissionRequest = null
                if (request != null) {
                    // A resource is granted if its permission was just given or was already held,
                    // and resources other than microphone or camera never are. For example, a
                    // request for audio and camera with only the microphone allowed grants audio
                    // alone, and with neither allowed it is denied.
                    val granted = request.resources.filter { resource ->
                        when (resource) {
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> permissions[Manifest.permission.RECORD_AUDIO] == true ||
                                ContextCompat.checkSelfPermission(m, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> permissions[Manifest.permission.CAMERA] == true ||
                                ContextCompat.checkSelfPermission(m, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            else -> false
                        }
                    }.toTypedArray()
                    if (granted.isEmpty()) request.deny() else request.grant(granted)
                }
            }

            4 -> {val granted = result as Boolean
                if (granted) {
                    EventNotifier.schedulePeriodic(m)
                    EventNotifier.enqueueNow(m)
                } else {
                    Toast.makeText(
                        m,
                        "اجازه اعلان فعال نشد؛ از تنظیمات گوشی اعلان\u200cهای مینی\u200cنمونه را روشن کنید.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // The location follow-up runs whatever the notification answer was, whenever the
                // flag is set or background location is already held.
                if (m.notificationPermissionAsked || PermissionUtils.hasBackgroundLocationPermission(m)) {
                    // Reset before tracking starts, so this follow-up runs once per prompt.
                    m.notificationPermissionAsked = false
                    PermissionUtils.startLocationService(m)
                    m.dispatchLocationStatus(null)
                }
            }

            5 -> {val permissions = result as Map<*, *>
                // Background location is requested only after precise location is allowed.
                // Otherwise the page gets a status message.
                val preciseGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
                if (preciseGranted) m.requestBackgroundLocation()
                else m.dispatchLocationStatus("برای ثبت بکراند، «موقعیت دقیق» باید مجاز باشد.")
            }

            6 -> {val preciseGranted = result as Boolean
                if (preciseGranted) {
                    m.enableBackgroundLocation()
            } else
                
                    m.dispatchLocationStatus("اجازه\u0654 موقعیت «همیشه» داده نشد؛ ثبت بکراند فعال نیست.")
            }

            7 -> {
                // The result is ignored, and the permission is checked directly.
                if (PermissionUtils.hasBackgroundLocationPermission(m)) {
                    m.enableBackgroundLocation()
                } else {
                    m.dispatchLocationStatus("در بخش Location گزینه\u0654 «همیشه مجاز» را انتخاب کنید.")
                }
            }

            else -> {val downloadGranted = result as Boolean
                val pending = m.pendingDownload
                // The pending download is cleared whatever the answer, and the toast appears only
                // when a download was waiting.
                m.pendingDownload = null
                if (downloadGranted && pending != null) m.startDownload(pending)
                else if (pending != null) Toast.makeText(
                    m,
                    R.string.storage_denied,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
