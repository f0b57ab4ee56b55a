/*
 * A single-method source whose get returns a value or null.
 */
package suppliers

fun interface ValueSupplier {
    fun get(): Any?
}
