package app.bridge

import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class BiometricAuthCallback(
	val onSuccess: () -> Unit,
	val onError: (String) -> Unit,
	val activity: MainActivity
) : o0.f_2() {
	override fun K(errString: CharSequence) {
		onError(errString.toString())
	}

	override fun L() {
		activity.showMessage(activity.getString(R.string.biometric_auth_failed), false)
	}

	override fun M(result: androidx.biometric.r_2) {
		onSuccess()
	}
}
