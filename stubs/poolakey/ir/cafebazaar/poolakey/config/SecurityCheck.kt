// Stand-in of the store billing library's signature check setting (replaces its SecurityCheck).
// The key is kept as given; the stand-in checks nothing.
package ir.cafebazaar.poolakey.config

sealed class SecurityCheck {
    object Disable : SecurityCheck()

    class Enable(val rsaPublicKey: String) : SecurityCheck()
}
