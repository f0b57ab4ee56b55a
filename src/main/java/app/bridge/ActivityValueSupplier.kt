/*
 * Supplies a value or side effect chosen by kind. Kind 4 builds a PaymentManager, kind 5 returns
 * the push prefs, and the rest return Unit after verifying the biometric token or reporting a
 * billing status. Kinds 2 and 3 release purchaseBusy first; kind 1 leaves it untouched.
 */
package app.bridge

import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class ActivityValueSupplier(
    val activity: MainActivity,
    val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                activity.verifyBiometricToken()
                return Unit
            }
            1 -> {
                activity.dispatchBillingStatus(activity.getString(R.string.billing_not_configured), false, true)
                return Unit
            }
            2 -> {
                activity.purchaseBusy = false
                activity.dispatchBillingStatus(activity.getString(R.string.billing_services_unavailable), true, false)
                return Unit
            }
            3 -> {
                activity.purchaseBusy = false
                activity.dispatchBillingStatus(activity.getString(R.string.store_unavailable), true, false)
                return Unit
            }
            4 -> {
                return PaymentManager(activity)
            }
            5 -> {
            return PushSupport.getPushPrefs(activity)
            }
            else -> {
                activity.verifyBiometricToken()
                return Unit
            }
        }
    }
}
