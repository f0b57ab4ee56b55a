// Stand-in of the store billing library's purchase record (replaces its PurchaseInfo); built by the stand-in Payment.
package ir.cafebazaar.poolakey.entity

class PurchaseInfo(
    val productId: String,
    val purchaseToken: String,
    val payload: String,
    val purchaseTime: Long,
    val originalJson: String,
    val dataSignature: String
) {
    companion object {
        fun create(productId: String, purchaseToken: String, payload: String): PurchaseInfo {
            val time = System.currentTimeMillis()
            val json = "{" + listOf(
                "\"productId\":" + quote(productId),
                "\"purchaseToken\":" + quote(purchaseToken),
                "\"developerPayload\":" + quote(payload),
                "\"purchaseState\":0",
                "\"purchaseTime\":$time"
            ).joinToString(",") + "}"
            // No real signing in the stand-in
            return PurchaseInfo(productId, purchaseToken, payload, time, json, "")
        }

        private fun quote(s: String): String {
            val out = StringBuilder("\"")
            for (c in s) {
                when {
                    c == '"' || c == '\\' -> out.append('\\').append(c)
                    c < ' ' -> out.append(String.format("\\u%04x", c.code))
                    else -> out.append(c)
                }
            }
            return out.append('"').toString()
        }
    }
}
