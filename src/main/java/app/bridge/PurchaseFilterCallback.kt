/*
 * Receives the store's list of existing purchases and keeps only those for productSku. It hands
 * the matches to a PurchaseTask on the activity's executor, or runs onNoMatch when none match.
 */
package app.bridge

import com.bririlix.minierp.MainActivity
import org.json.JSONObject

class PurchaseFilterCallback(
    val activity: MainActivity,
    val moduleKey: String,
    val productSku: String,
    val objectId: Int,
    val apiToken: String,
    val purchaseAction: String,
    val sessionToken: String,
    val onNoMatch: ChainCallback,
) : (Result<List<StorePurchaseReceipt>>) -> Unit {
    override fun invoke(result: Result<List<StorePurchaseReceipt>>) {
        result.onSuccess { purchases ->
            // Keep only purchases of the requested product
            val matching = purchases.filter { value ->
                runCatching {
                    // Reads productId and falls back to sku, so {"sku":"gold"} matches productSku
                    // gold; unparsable JSON counts as no match.
                    val json = JSONObject(value.originalJson)
                    json.optString("productId", json.optString("sku")) == productSku
                }.getOrDefault(false)
            }

            // PurchaseTask gets the first match, a copy of the whole matched list and index 0.
            if (matching.isEmpty()) {
                onNoMatch.invoke()
            } else {
                activity.executor.execute(
                    PurchaseTask(
                        activity,
                        moduleKey,
                        productSku,
                        matching[0],
                        sessionToken,
                        objectId,
                        purchaseAction,
                        apiToken,
                        ArrayList<Any?>(matching),
                        0,
                        onNoMatch
                    )
                )
            }
        }

        // Reached only for a failed result, which onSuccess skipped; it releases purchaseBusy and
        // reports a fixed store-check message.
        if (result.exceptionOrNull() != null) {
            activity.purchaseBusy = false
            activity.dispatchBillingStatus(
                "بررسی خرید قبلی در فروشگاه انجام نشد؛ اتصال فروشگاه را بررسی کنید.",
                true,
                false
            )
        }
    }
}
