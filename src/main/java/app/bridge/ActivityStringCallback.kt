/*
 * Kind 0 clears secure access and ignores the message, while any other kind reports the message as
 * a failed biometric result; it returns Unit to fit the (String) -> Any type.
 */
package app.bridge

import com.bririlix.minierp.MainActivity

class ActivityStringCallback(
    val activity: MainActivity,
    val kind: Int
) : (String) -> Any {
    override fun invoke(message: String): Any {
        when (kind) {
            0 -> {
                activity.clearSecureAccess()
            }
            else -> {
                activity.dispatchBiometricResult(message, false)
            }
        }
        return Unit
    }
}
