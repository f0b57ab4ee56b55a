package app.actions

import app.bridge.StorePurchaseReceipt
import com.bririlix.minierp.MainActivity
import tasks.RetryTask

/** The first consume of a verified purchase; its retries count from attempt 0. */
class ConsumeTask(
    activity: MainActivity,
    purchase: StorePurchaseReceipt,
    response: Any,
    mode: Int,
) : Runnable by RetryTask(-1, mode, purchase, activity, response)
