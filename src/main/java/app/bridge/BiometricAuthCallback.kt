/*
 * Relays BiometricPrompt results to the supplied lambdas: success calls onSuccess, and an error
 * passes its system message to onError.
 */
package app.bridge

import androidx.biometric.BiometricPrompt
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class BiometricAuthCallback(
	val onSuccess: () -> Unit,
	val onError: (String) -> Unit,
	val activity: MainActivity
) : BiometricPrompt.AuthenticationCallback() {
	override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
		onError(errString.toString())
	}

	/**
	 * An unrecognized biometric does not end the prompt, so only a message is shown and neither
	 * lambda runs.
	 */
	override fun onAuthenticationFailed() {
		activity.showMessage(activity.getString(R.string.biometric_auth_failed), false)
	}

	override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
		onSuccess()
	}
}
