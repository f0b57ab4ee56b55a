/*
 * Gives page JavaScript speech controls. listen and stop post ActivityUiRunnable codes 9 and 8,
 * and speak posts its text with ActivityActionRunnable code 13, each onto the activity's handler.
 */
package app.bridge

import android.webkit.JavascriptInterface
import com.bririlix.minierp.MainActivity

class SpeechBridge(val activity: MainActivity) {

    @JavascriptInterface
    fun listen() {
        activity.handler.post(ActivityUiRunnable(activity, 9))
    }

    @JavascriptInterface
    fun speak(text: String) {
        activity.handler.post(ActivityActionRunnable(activity, text, 13))
    }

    @JavascriptInterface
    fun stop() {
        activity.handler.post(ActivityUiRunnable(activity, 8))
    }
}
