/*
 * Lets page JavaScript start a purchase by posting its JSON payload to the activity's handler
 * under code 11.
 */
package app.bridge

import android.webkit.JavascriptInterface
import com.bririlix.minierp.MainActivity

class PurchaseBridge(val activity: MainActivity) {

    @JavascriptInterface
    fun purchase(payloadJson: String) {
        activity.handler.post(ActivityActionRunnable(activity, payloadJson, 11))
    }
}
