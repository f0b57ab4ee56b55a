// Stand-in of the store billing library's purchase request (replaces its PurchaseRequest).
package ir.cafebazaar.poolakey.request

class PurchaseRequest(
    val productId: String,
    val payload: String?,
    val dynamicPriceToken: String?
)
