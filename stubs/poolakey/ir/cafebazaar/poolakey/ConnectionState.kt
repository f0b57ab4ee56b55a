// Stand-in of the store billing library's connection states (replaces its ConnectionState).
package ir.cafebazaar.poolakey

sealed class ConnectionState {
    object Connected : ConnectionState()

    object FailedToConnect : ConnectionState()

    object Disconnected : ConnectionState()
}
