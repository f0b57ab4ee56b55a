/*
 * Runnable that applies a tracking decision to the background location service. When active, it
 * records the end time, registers providers once, and asks for a fresh fix. It then shows a status
 * notification, or a warning if every provider is off. When inactive, it clears the end time,
 * stops updates and explains why.
 */
package app.bridge

import android.os.Build
import android.os.Looper
import com.bririlix.minierp.BackgroundLocationService
import app.location.PermissionUtils

class LocationPollTask(
	val service: BackgroundLocationService,
	val active: Boolean,
	val untilMillis: Long,
	val shiftTitle: String,
	val skipReason: String
) : Runnable {
	override fun run() {
		service.trackingActive = active
		if (active) {
			service.trackingUntilMillis = untilMillis
			// The flag stops repeat registration while updates run. Both foreground and background
			// location permissions are required.
			if (!service.locationUpdatesActive && PermissionUtils.hasLocationPermission(service) && PermissionUtils.hasBackgroundLocationPermission(service)) {
				service.locationUpdatesActive = true
				listOf("gps", "network").filter { service.locationManager.isProviderEnabled(it) }.forEach { provider ->
					runCatching {
						// Interval is 10 × 60 × 1000 = 600000 ms, ten minutes, with zero minimum
						// distance. runCatching keeps one provider's failure from skipping the
						// other.
						service.locationManager.requestLocationUpdates(provider, 10 * 60 * 1000L, 0f, service, Looper.getMainLooper())
					}
				}
			}
			if (service.trackingActive && PermissionUtils.hasLocationPermission(service) && PermissionUtils.hasBackgroundLocationPermission(service)) {
				val providers = listOf("gps", "network")
					.filter { service.locationManager.isProviderEnabled(it) }
				if (providers.isEmpty()) {
					service.showStatusNotification("موقعیت گوشی خاموش است؛ برای ثبت پس‌زمینه GPS را روشن کنید.")
					// The warning stays: the tracking-active status below is not shown over it.
					return
				} else {
					// Ask for one fresh fix right away instead of waiting for the next update
					providers.forEach { provider ->
						runCatching {
							// getCurrentLocation needs API 30 (R). Older devices pass the last
							// known fix, if one exists, straight to onLocationChanged.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								service.locationManager.getCurrentLocation(provider, null, service.mainExecutor, LocationCallbackAdapter(service))
							} else {
								service.locationManager.getLastKnownLocation(provider)?.let(service::onLocationChanged)
							}
						}
					}
				}
			}
			// Also reached when permissions are missing, so the status is shown even though no
			// updates were requested.
			service.showStatusNotification("ثبت پس‌زمینه ${shiftTitle} هر ۱۰ دقیقه فعال است.")
		} else {
			// An inactive run resets the end time to 0 and stops updates before the notification.
			service.trackingUntilMillis = 0L
			service.stopLocationUpdates()
			// Any skipReason other than non_standard_shift gets the second message.
			service.showStatusNotification(if (skipReason == "non_standard_shift") "شیفت جاری برای ثبت موقعیت فعال نیست." else "منتظر شروع ساعات شیفت تخصیص‌یافته")
		}
	}
}
