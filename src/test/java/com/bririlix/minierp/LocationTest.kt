/*
 * Tests background location tracking under Robolectric: permission prompts, starting
 * BackgroundLocationService, queueing fixes and uploading them to the test ERP server. Each test
 * first enrolls a device token on the server and stores it in push prefs. It then drives the
 * service directly or through AppBridge, waiting with idleUntil for service flags or notification
 * text. The queue is read back as JSON from the location-queue prefs, where "[]" means nothing is
 * left to send. The server's state endpoint confirms what it accepted.
 */
package com.bririlix.minierp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import app.bridge.AppBridge
import app.bridge.LocationPollTask
import app.bridge.PushSupport
import app.location.PermissionUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class LocationTest : AppTestBase() {
    /**
     * Enrolls with the CSRF value a logged-in page carries and saves the returned token under
     * notification_token before any upload runs. The token is returned so a test can revoke it
     * later.
     */
    private fun storeDeviceToken(): String {
        val token = MainActivity.sendJson("/miniapp/api/notification-enroll.php", JSONObject(), csrf()).json.getString("token")
        PushSupport.getPushPrefs(app).edit().putString("notification_token", token).apply()
        return token
    }

    /**
     * Builds a GPS fix at a fixed longitude. By default it is timestamped now with 12 m accuracy.
     * A null accuracy leaves the Location without one, so hasAccuracy stays false.
     */
    private fun fix(latitude: Double = 35.6892, time: Long = System.currentTimeMillis(), accuracy: Float? = 12f) =
        Location("gps").apply {
            this.latitude = latitude
            longitude = 51.3890
            this.time = time
            if (accuracy != null) this.accuracy = accuracy
        }

    /**
     * Text of the most recently posted notification, which the tests read upload outcomes from. It
     * is null when nothing has been posted.
     */
    private fun statusText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * A missing key reads as "[]", so an absent queue and an empty queue look the same to
     * assertions.
     */
    private fun queued(): String = PermissionUtils.locationQueuePrefs(app).getString("background_location_queue_v1", "[]")!!

    /** Queues [location] through the listener and waits for the upload pass to end. */
    private fun upload(service: BackgroundLocationService, location: Location) {
        service.onLocationChanged(location)
        // Waiting for uploadRunning to clear, rather than sleeping for a fixed time, keeps the
        // next assertion from racing the upload thread.
        idleUntil { !service.uploadRunning.get() }
    }

    @Test
    fun trackingStartsChecksTheWindowAndUploadsAFix() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        storeDeviceToken()
        val activity = launch()
        val bridge = AppBridge(activity)
        bridge.requestBackgroundLocation()
        // A condition that is already true idles the main looper once, so the bridge's posted
        // permission check and service start have run.
        idleUntil { true }
        // Every permission was granted up front, so the service is started without a prompt. Its
        // intent is reused below to build the real service.
        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundLocationService::class.java.name, started.component!!.className)

        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        val service = Robolectric.buildService(BackgroundLocationService::class.java, started).create().startCommand(0, 1).get()
        idleUntil { service.trackingActive && service.locationUpdatesActive }
        assertTrue(service.trackingUntilMillis > System.currentTimeMillis())

        val location = fix()
        shadowOf(locationManager).simulateLocation(location)
        idleUntil { statusText() == "ثبت پس\u200cزمینه این بازه داخل محدوده انجام شد." }
        assertEquals("[]", queued())
        val state = JSONObject(bridge.backgroundLocationState())
        assertTrue(state.getBoolean("consent") && state.getBoolean("running") && state.getBoolean("background"))
        // The bucket is the fix time divided into 600_000 ms slots. For example, times 1_200_000
        // and 1_799_999 both give bucket 2.
        assertEquals(location.time / 600_000, state.getLong("last_uploaded_bucket"))
        // The server stored exactly one location.
        assertEquals(1, standIn("/stand-in/state").getJSONArray("locations").length())

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both providers off, a poll pass run directly on this thread must report in the
        // notification that location is off.
        LocationPollTask(service, true, service.trackingUntilMillis, "", "").run()
        assertTrue(statusText()!!.startsWith("موقعیت گوشی خاموش است"))
    }

    @Test
    fun permissionFlowAsksForegroundThenAlwaysThroughSettings() {
        val activity = launch()
        AppBridge(activity).requestBackgroundLocation()
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        // The first prompt asks only for fine and coarse location; background location is not
        // requested together with them.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity, granted = false)
        // A denial is reported to the page through an evaluated script.
        idleUntil { scripts(activity).contains("«موقعیت دقیق» باید مجاز باشد") }

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        AppBridge(activity).requestBackgroundLocation()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Once fine location is held, an explanation dialog appears, and its positive button leads
        // to the app's details page in settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        // Started activities are popped until the settings one turns up. If none matches, the
        // sequence ends at null and first throws.
        val settings = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .first { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        assertEquals("package:com.bririlix.minierp", settings.dataString)

        // "Always" chosen in settings; on API 33+ the notification permission is asked once, then tracking starts.
        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The result code is CANCELED, so consent has to come from rechecking the now-granted
        // permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertTrue(PermissionUtils.locationState(app).getBoolean("consent"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Declining notifications still lets tracking start.
        answerPermissions(activity, granted = false)
        assertEquals(BackgroundLocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun uploadAnswersDecideWhatStaysQueued() {
        storeDeviceToken()
        // The service is built without a start command. trackingActive is forced on so
        // onLocationChanged queues each fix.
        val service = Robolectric.buildService(BackgroundLocationService::class.java).create().get()
        service.trackingActive = true
        val now = System.currentTimeMillis()

        upload(service, fix(latitude = 999.0))                         // 422: dropped
        assertEquals("[]", queued())
        upload(service, fix(time = now - 5 * 3_600_000L))              // skipped outside the window: dropped
        assertEquals("[]", queued())
        // Neither dropped fix counts as an upload, so the stored bucket stays 0.
        assertEquals(0L, PermissionUtils.locationState(app).getLong("last_uploaded_bucket"))
        upload(service, fix(latitude = 35.80, time = now))             // accepted outside the area
        assertEquals("ثبت پس\u200cزمینه خارج از محدوده انجام شد.", statusText())
        // Clearing the stored bucket stops the same-bucket fix from being filtered locally. It
        // therefore reaches the server, which rejects it as a duplicate.
        app.getSharedPreferences("minilomezh_background_location", 0).edit().remove("last_uploaded_bucket").apply()
        upload(service, fix(time = now))                               // the same bucket again: duplicate, dropped
        assertEquals("[]", queued())

        // A failed request keeps the queue for the next pass.
        System.setProperty("minierp.server.url", "http://127.0.0.1:9")
        // Nothing normally listens on loopback port 9, so the request fails. The fix is 600_000 ms
        // later, one bucket on, so it is not caught as a duplicate.
        upload(service, fix(time = now + 600_000))
        assertNotNull(service.peekQueuedEntry())
        // The system property is global, so it is restored for the tests that follow.
        System.setProperty("minierp.server.url", server.url())
    }

    @Test
    fun revokedDeviceStopsTheServiceAndTheWindowEndStopsTracking() {
        val token = storeDeviceToken()
        val service = Robolectric.buildService(BackgroundLocationService::class.java).create().get()
        service.trackingActive = true
        // The window ended one second ago.
        service.trackingUntilMillis = System.currentTimeMillis() - 1_000
        service.onLocationChanged(fix())
        idleUntil { !service.trackingActive }
        assertEquals(0L, service.trackingUntilMillis)
        // A fix arriving after the window is not queued. Tracking turns off and
        // trackingUntilMillis resets to 0.
        assertEquals("[]", queued())
        assertTrue(statusText()!!.startsWith("\u0628\u0627\u0632\u0647\u0654 \u0634\u06cc\u0641\u062a"))

        standIn("/stand-in/revoke", JSONObject().put("token", token))
        service.trackingActive = true
        // After the server refuses the revoked token, the service stops itself but keeps the fix
        // queued.
        upload(service, fix())
        idleUntil { shadowOf(service).isStoppedBySelf }
        assertFalse(queued() == "[]")
    }
}
