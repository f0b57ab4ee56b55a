/*
 * Runs one purchase in two phases, chosen by the constructor used. Phase 0 sends the purchase to
 * the server. Only if the reply has both ok and consume set does it post a phase 1 copy to the
 * activity's handler. Phase 1 builds a ChainedAction and passes it, together with a RetryAction,
 * to the billing manager's consumePurchase. Both phases share every field, so the continuation
 * carries all state forward.
 */
package app.bridge

import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import org.json.JSONObject

/**
 * phase selects the branch in run: 0 for the server call and any other value for the consume step.
 * Only the two secondary constructors set it.
 */
class PurchaseTask private constructor(
    val phase: Int,
    val activity: MainActivity,
    val purchase: StorePurchaseReceipt,
    val items: ArrayList<Any?>,
    val targetUserId: Int,
    val moduleKey: String,
    val productSku: String,
    val quantity: Int,
    val action: String,
    val endpoint: String,
    val token: String,
    val callback: ChainCallback
) : Runnable {

    /** Worker-thread entry: confirms the purchase with the server. */
    constructor(
        activity: MainActivity,
        moduleKey: String,
        productSku: String,
        purchase: StorePurchaseReceipt,
        action: String,
        targetUserId: Int,
        endpoint: String,
        token: String,
        items: ArrayList<Any?>,
        quantity: Int,
        callback: ChainCallback
    ) : this(
        phase = 0,
        activity = activity,
        purchase = purchase,
        items = items,
        targetUserId = targetUserId,
        moduleKey = moduleKey,
        productSku = productSku,
        quantity = quantity,
        action = action,
        endpoint = endpoint,
        token = token,
        callback = callback
    )

    /**
     * UI-thread continuation posted once the server has accepted the purchase.
     * Arguments are stored by position; the caller passes its token and action
     * in the action and token slots.
     */
    constructor(
        activity: MainActivity,
        purchase: StorePurchaseReceipt,
        items: ArrayList<Any?>,
        targetUserId: Int,
        moduleKey: String,
        productSku: String,
        quantity: Int,
        action: String,
        endpoint: String,
        token: String,
        callback: ChainCallback
    ) : this(
        phase = 1,
        activity = activity,
        purchase = purchase,
        items = items,
        targetUserId = targetUserId,
        moduleKey = moduleKey,
        productSku = productSku,
        quantity = quantity,
        action = action,
        endpoint = endpoint,
        token = token,
        callback = callback
    )

    override fun run() {
        when (phase) {
            0 -> {
                // Worker phase: consume the store purchase through the server.
                val activity = this.activity
                val moduleKey = this.moduleKey
                val productSku = this.productSku
                val purchase = this.purchase
                val action = this.action
                val targetUserId = this.targetUserId
                val endpoint = this.endpoint
                val token = this.token
                val items = this.items
                val quantity = this.quantity
                val callback = this.callback

                try {
                    val payload = JSONObject()
                        .put("provider", activity.storeProvider)
                        .put("module_key", moduleKey)
                        .put("product_sku", productSku)
                        .put("purchase_data", purchase.originalJson)
                        .put("signature", purchase.signature)
                    // action is sent only when it is non-blank, and target_user_id only when the
                    // id is positive, so an id of 0 or below leaves the field out.
                    if (!action.isBlank()) payload.put("action", action)
                    if (targetUserId > 0) payload.put("target_user_id", targetUserId)

                    // Any exception from postJson, or from the check below, is handled by the
                    // catch block.
                    val response = activity.postJson(endpoint, payload, token)
                    // Example: a reply of {ok:true} alone, or {ok:true, consume:false}, fails with
                    // the server's error text, or with the unknown-error string when the reply has
                    // no error field.
                    if (!(response.optBoolean("ok") && response.optBoolean("consume", false))) {
                        throw IllegalStateException(
                            response.optString("error", activity.getString(R.string.bridge_unknown))
                        )
                    }
                    // This is reached only after the server accepts the purchase for consuming.
                    // The continuation is posted rather than run, so phase 1 executes on the
                    // handler's thread.
                    activity.handler.post(
                        PurchaseTask(
                            activity, purchase, items, quantity,
                            moduleKey, productSku, targetUserId,
                            token, endpoint, action, callback
                        )
                    )
                } catch (error: Exception) {
                    // A failure clears purchaseBusy and reports the message as a non-busy error.
                    // An exception without a message falls back to the unknown-error string.
                    activity.purchaseBusy = false
                    val reason = error.message ?: activity.getString(R.string.bridge_unknown)
                    activity.dispatchBillingStatus(reason, error = true, busy = false)
                }
            }

            else -> {
                // Runs on the UI thread: consume the purchase and continue with the chained action.
                val items = this.items
                val moduleKey = this.moduleKey
                val productSku = this.productSku
                val action = this.action
                val callback = this.callback
                val activity = this.activity
                val quantity = this.quantity
                val token = this.token
                val endpoint = this.endpoint
                val targetUserId = this.targetUserId
                val purchase = this.purchase

                val completed = app.bridge.ChainedAction(
                    activity, items, targetUserId, moduleKey,
                    productSku, quantity, action, endpoint,
                    token, callback
                )
                // RetryAction is built with the codes 0 and 1, the purchase, the activity and the
                // same ChainedAction passed as the second argument.
                activity.billingManager.consumePurchase(
                    purchase,
                    completed,
                    RetryAction(0, 1, purchase, activity, completed)
                )
            }
        }
    }
}
