/*
 * Sends one device-registration POST carrying the notification token, the push token, an active
 * flag and the device description from PushSupport.buildDeviceJson. It is a Runnable queued on
 * PushSupport's single-thread executor, so the network call runs off the caller's thread.
 */
package app.bridge

import android.content.Context
import com.bririlix.minierp.MainActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class FcmRegistrar(
    val token: String,
    val fcmToken: String,
    val active: Boolean,
    val context: Context,
) : Runnable {
    override fun run() {
        // Any exception, such as a timeout or an unreachable server, is caught and discarded. The
        // body is read only to drain it, so the caller never learns the outcome.
        runCatching {
            val connection = URL(MainActivity.serverUrl + "/miniapp/api/fcm-register.php").openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "MiniSampleVertical/cafe MiniSampleAndroid/1.0.4 Bazaar FCM")
            }
            val payload = JSONObject()
                .put("token", token)
                .put("fcm_token", fcmToken)
                .put("active", active)
                .put("device", PushSupport.buildDeviceJson(context))
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Non-2xx codes are read from errorStream, which may be null, hence the safe call.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            stream?.use { it.readBytes() }
            connection.disconnect()
        }
    }
}
