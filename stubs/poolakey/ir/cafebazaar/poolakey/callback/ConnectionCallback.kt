// Stand-in of the store billing library's connection callback builder (replaces its ConnectionCallback).
package ir.cafebazaar.poolakey.callback

class ConnectionCallback {
    internal var onConnectionSucceed: () -> Any? = {}
    internal var onConnectionFailed: (Throwable) -> Unit = {}
    internal var onDisconnected: () -> Any? = {}

    fun connectionSucceed(block: () -> Any?) {
        onConnectionSucceed = block
    }

    fun connectionFailed(block: (Throwable) -> Unit) {
        onConnectionFailed = block
    }

    fun disconnected(block: () -> Any?) {
        onDisconnected = block
    }
}
