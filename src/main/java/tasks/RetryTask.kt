package tasks

import app.bridge.ChainedAction
import app.bridge.JsonResultTask
import app.bridge.RetryAction
import app.bridge.StorePurchaseReceipt
import com.bririlix.minierp.MainActivity
import org.json.JSONObject

/**
 * One more consume of [receipt]. Mode 1 continues the settling chain ([data] is its ChainedAction);
 * mode 2 reports the server's answer ([data] is that JSON). A failure goes back to RetryAction with
 * the next attempt.
 */
class RetryTask(
    val attempt: Int,
    val mode: Int,
    val receipt: StorePurchaseReceipt,
    val activity: MainActivity,
    val data: Any,
) : Runnable {
    override fun run() {
        val onSuccess = if (mode == 1) data as ChainedAction else JsonResultTask(activity, data as JSONObject)
        activity.billingManager.consumePurchase(
            receipt,
            onSuccess,
            RetryAction(attempt + 1, if (mode == 1) 1 else 0, receipt, activity, data)
        )
    }
}
