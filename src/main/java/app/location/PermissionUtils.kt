package app.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.bririlix.minierp.BackgroundLocationService
import org.json.JSONObject

/** Location permission, consent and tracking-service helpers. */
object PermissionUtils {
    private const val PREFS = "minilomezh_background_location"

    private fun granted(ctx: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    private fun consent(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("tracking_consent", false)

    @JvmStatic
    fun hasLocationPermission(ctx: Context): Boolean =
        granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) || granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Before API 29 foreground permission covers the background too. */
    @JvmStatic
    fun hasBackgroundLocationPermission(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            hasLocationPermission(ctx)
        }

    /** Tracking needs the user's consent and both permissions. */
    private fun trackingAllowed(ctx: Context): Boolean =
        consent(ctx) && hasLocationPermission(ctx) && hasBackgroundLocationPermission(ctx)

    /** Starts the service only when tracking is allowed. */
    @JvmStatic
    fun startLocationService(ctx: Context) {
        if (trackingAllowed(ctx)) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, BackgroundLocationService::class.java))
        }
    }

    /** Starts the service when allowed and not running; stops it when no longer allowed. */
    @JvmStatic
    fun syncTracking(ctx: Context) {
        val allowed = trackingAllowed(ctx)
        if (allowed && !BackgroundLocationService.running) {
            startLocationService(ctx)
        } else if (!allowed && BackgroundLocationService.running) {
            ctx.stopService(Intent(ctx, BackgroundLocationService::class.java))
        }
    }

    /** What the page's backgroundLocationState() returns. */
    @JvmStatic
    fun locationState(ctx: Context): JSONObject =
        JSONObject()
            .put("consent", consent(ctx))
            .put("foreground", hasLocationPermission(ctx))
            .put("background", hasBackgroundLocationPermission(ctx))
            .put("running", BackgroundLocationService.running)
            .put("last_uploaded_bucket", ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("last_uploaded_bucket", 0L))

    /** Holds the upload queue: a JSON array string under "background_location_queue_v1". */
    @JvmStatic
    fun locationQueuePrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("minilomezh_location_queue", Context.MODE_PRIVATE)
}
