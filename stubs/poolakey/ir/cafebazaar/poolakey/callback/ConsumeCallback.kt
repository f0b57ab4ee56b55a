// Stand-in of the store billing library's consume callback builder (replaces its ConsumeCallback).
package ir.cafebazaar.poolakey.callback

class ConsumeCallback {
    internal var onConsumeSucceed: () -> Any? = {}
    internal var onConsumeFailed: (Throwable) -> Unit = {}

    fun consumeSucceed(block: () -> Any?) {
        onConsumeSucceed = block
    }

    fun consumeFailed(block: (Throwable) -> Unit) {
        onConsumeFailed = block
    }
}
