/*
 * Provides push-registration helpers. It reads the bearer token from encrypted preferences, builds
 * a stable device description and hands registration to one background thread. registerDevice is
 * the entry point, and it does nothing until a non-blank notification token has been stored.
 */
package app.bridge

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PushSupport {
    private const val PREFS = "minilomezh_push_state"
    private const val FALLBACK_DEVICE_KEY = "fallback_device_id"
    private const val SESSION_ACTIVE_KEY = "session_active"
    /**
     * There is one thread, so queued registrations run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun getPushPrefs(context: Context): SharedPreferences {
        // The master key and the encrypted preferences are built anew on every call.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun markSessionActive(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(SESSION_ACTIVE_KEY, true).apply()
    }

    fun registerDevice(context: Context, fcmToken: String, active: Boolean) {
        val bearer = getPushPrefs(context)
            .getString("notification_token", null)
            .orEmpty()
        // If no token is stored, no request is queued at all.
        if (bearer.isBlank()) return
        executor.execute(FcmRegistrar(bearer, fcmToken, active, context))
    }

    fun buildDeviceJson(context: Context): JSONObject {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )?.trim().orEmpty()
        // If ANDROID_ID is missing or blank, a random UUID is generated once and saved, so later
        // calls report the same id.
        val installationId = if (androidId.isBlank()) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.getString(FALLBACK_DEVICE_KEY, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(FALLBACK_DEVICE_KEY, it).apply()
            }
        } else androidId
        // The id is prefixed with "android:", and the text fields are cut to 50 or 100 characters.
        return JSONObject()
            .put("id", "android:$installationId")
            .put("os_version", (Build.VERSION.RELEASE ?: "").take(50))
            .put("app_version", "1.0.4".take(50))
            .put("manufacturer", (Build.MANUFACTURER ?: "").take(100))
            .put("model", (Build.MODEL ?: "").take(100))
    }
}
