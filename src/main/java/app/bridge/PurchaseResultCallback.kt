/*
 * Receives a completed store purchase and starts server verification for it. It first reports a
 * busy verifying status. It then hands a PurchaseVerifyTask, built from the stored module, SKU,
 * target user, token, endpoint and action, to the activity's executor.
 */
package app.bridge

import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class PurchaseResultCallback(
    val activity: MainActivity,
    val moduleKey: String,
    val productSku: String,
    val targetUserId: Int,
    val token: String,
    val endpoint: String,
    val action: String
) : (StorePurchaseReceipt) -> Unit {
    override fun invoke(purchase: StorePurchaseReceipt) {
        val activity = this.activity
        activity.dispatchBillingStatus(activity.getString(R.string.bridge_verifying_purchase), error = false, busy = true)
        val moduleKey = this.moduleKey
        val productSku = this.productSku
        val token = this.token
        val action = this.action
        val targetUserId = this.targetUserId
        val endpoint = this.endpoint
        val verifyTask = PurchaseVerifyTask(activity, moduleKey, productSku, purchase, action, targetUserId, endpoint, token)
        activity.executor.execute(verifyTask)
    }
}
