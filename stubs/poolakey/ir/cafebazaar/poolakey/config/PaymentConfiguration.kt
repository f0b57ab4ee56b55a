// Stand-in of the store billing library's configuration (replaces its PaymentConfiguration); kept as data only.
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(
    val localSecurityCheck: SecurityCheck,
    val shouldSupportSubscription: Boolean = true
)
