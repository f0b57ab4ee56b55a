package app.bridge

import com.bririlix.minierp.MainActivity

/**
 * The purchase step that follows once the store's earlier purchases of the product are settled:
 * the server challenge runs on the executor, then the store flow starts with its payload.
 */
class ChainCallback(
    val activity: MainActivity,
    val moduleKey: String,
    val productSku: String,
    val targetUserId: Int,
    val action: String,
    val token: String,
    val inApp: Boolean,
) : () -> Unit {
    override fun invoke() {
        // PurchaseVerifyRunnable's last three slots carry the verify endpoint, the action and the
        // in-app flag on to the store launch.
        activity.executor.execute(
            PurchaseVerifyRunnable(
                targetUserId, activity, moduleKey, productSku, action, CHALLENGE_PATH, token,
                VERIFY_PATH, action, inApp
            )
        )
    }

    companion object {
        const val CHALLENGE_PATH = "/miniapp/api/purchase-challenge.php"
        const val VERIFY_PATH = "/miniapp/api/purchase-verify.php"
    }
}
