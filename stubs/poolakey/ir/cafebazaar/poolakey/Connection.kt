// Stand-in of the store billing library's connection handle (replaces its Connection interface).
package ir.cafebazaar.poolakey

interface Connection {
    fun getState(): ConnectionState

    fun disconnect()
}
