/*
 * Runs one numbered UI step on MainActivity without a payload. The steps cover WebView focus,
 * billing reconnects, permission requests, the biometric prompt, touch release, stopping speech
 * and starting voice input. Permission steps either launch the activity's launchers or, when
 * permission is already settled, go straight to the follow-up work.
 */
package app.bridge

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.RecognizerIntent
import androidx.core.content.ContextCompat
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import app.location.PermissionUtils

class ActivityUiRunnable(
    val activity: MainActivity,
    val action: Int,
) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                // The progress bar is raised after the WebView so it stays above it; the view is
                // then made clickable, focused and redrawn.
                activity.binding.webView.bringToFront()
                activity.binding.progressBar.bringToFront()
                activity.binding.webView.isClickable = true
                activity.binding.webView.requestFocus()
                activity.binding.webView.invalidate()
            }

            1 -> {
                // Clears the retry flag before reconnecting, marking the scheduled retry as used.
                activity.retryScheduled = false
                activity.connectBilling()
            }

            2 -> {
                activity.clearSecureAccess()
            }

            3 -> {
                // Notification permission is a runtime grant only from Android 13 (TIRAMISU).
                // Below that, or when it is already granted, notification work is scheduled at
                // once; otherwise only the permission request is launched here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    EventNotifier.schedulePeriodic(activity)
                    EventNotifier.enqueueNow(activity)
                }
            }

            4 -> {
                // The prompt appears only when biometrics are available and a non-blank token is
                // stored. Its success handler calls verifyBiometricToken, and every other outcome
                // reports a failed result.
                if (activity.isBiometricAvailable() &&
                    !activity.prefs.getString("biometric_token", null).isNullOrBlank()
                ) {
                    activity.showBiometricPrompt(
                        onSuccess = {
                            activity.verifyBiometricToken()
                        },
                        onError = { message ->
                            activity.dispatchBiometricResult(message, false)
                        }
                    )
                } else {
                    activity.dispatchBiometricResult(activity.getString(R.string.biometric_failed), false)
                }
            }

            5 -> {
                // Foreground location is requested first, and background location only once
                // foreground permission is held, as Android requires.
                if (!PermissionUtils.hasLocationPermission(activity)) {
                    activity.foregroundLocationLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                } else {
                    activity.requestBackgroundLocation()
                }
            }

            6 -> {
                activity.releasePageTouch()
            }

            7 -> {
                // Unlike action 6, this skips the release once the activity is destroyed.
                if (!activity.destroyed) {
                    activity.releasePageTouch()
                }
            }

            8 -> {
                // textToSpeech is nullable, so this does nothing when no engine exists.
                activity.textToSpeech?.stop()
            }

            else -> {
                // Any other code starts speech recognition in fa-IR with a fixed prompt and a
                // single result.
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    )
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR")
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "fa-IR")
                    putExtra(RecognizerIntent.EXTRA_PROMPT, "با نیلا صحبت کنید")
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                }
                try {
                    // Devices without a recognizer throw ActivityNotFoundException, which is
                    // turned into a voice error for the page instead of a crash.
                    activity.speechLauncher.launch(intent)
                } catch (missingSpeechService: ActivityNotFoundException) {
                    activity.dispatchVoiceError("سرویس تشخیص گفتار روی این دستگاه فعال نیست.")
                }
            }
        }
    }
}
