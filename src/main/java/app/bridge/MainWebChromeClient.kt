/*
 * Handles WebView chrome events for the host activity: geolocation and media permission prompts,
 * load progress and file choosing. Geolocation and file chooser callbacks are stored on the
 * activity before its result launchers are started. Cancellation is checked against the request
 * the activity has stored.
 */
package app.bridge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import app.tasks.TaskDispatcher
import com.bririlix.minierp.MainActivity

class MainWebChromeClient(val activity: MainActivity) : WebChromeClient() {

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // A missing origin or callback is denied when a callback exists. Every invoke here passes
        // retain=false, so WebView does not remember the decision.
        if (origin == null || callback == null) {
            callback?.invoke(origin, false, false)
            return
        }
        val uri = Uri.parse(origin)
        if (!MainActivity.isErpUri(uri)) {
            callback.invoke(origin, false, false)
            return
        }

        val fineGranted = ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse location is enough to grant access. Otherwise the origin and
        // callback are stored first, and both permissions are requested together.
        if (fineGranted || coarseGranted) {
            callback.invoke(origin, true, false)
        } else {
            activity.pendingGeolocationOrigin = origin
            activity.geolocationCallback = callback
            activity.locationPermissionLauncher.launch(
                arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
            )
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) {
            return
        }
        activity.runOnUiThread(TaskDispatcher(4, activity, request))
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        // Comparing by reference identity clears only the request being canceled, so a different
        // stored request is kept.
        if (activity.permissionRequest === request) {
            activity.permissionRequest = null
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.binding.progressBar.progress = newProgress
        // The bar is shown only for progress 1 to 99, so both 0 and 100 hide it.
        activity.binding.progressBar.visibility = if (1 <= newProgress && newProgress < 100) View.VISIBLE else View.GONE
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        val valueCallback = activity.fileChooserCallback
        // Any earlier pending callback is answered with null before it is replaced, so that
        // chooser request is not left unanswered.
        valueCallback?.onReceiveValue(null)
        activity.fileChooserCallback = filePathCallback
        return try {
            val intent = fileChooserParams?.createIntent()
                ?: Intent("android.intent.action.OPEN_DOCUMENT")
                    .addCategory("android.intent.category.OPENABLE")
                    .setType("*/*")
            activity.fileChooserLauncher.launch(intent)
            true
        } catch (unused: ActivityNotFoundException) {
            // If no activity can handle the intent, the stored callback is dropped and false tells
            // WebView that the chooser did not open.
            activity.fileChooserCallback = null
            false
        }
    }
}
