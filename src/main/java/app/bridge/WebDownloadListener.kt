/*
 * Handles download requests from the WebView. It rejects URLs that MainActivity.isAllowedUri
 * refuses, fills in default request fields, and either starts the download or parks it on the
 * activity while write permission is requested on older Android versions.
 */
package app.bridge

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.DownloadListener
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class WebDownloadListener(
    view: WebView,
    val activity: MainActivity,
) : DownloadListener {

    override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimeType: String?,
            contentLength: Long
        ) {
        // Uri.parse(null) throws inside runCatching and yields null, so a null url is rejected
        // here and url!! below cannot fail.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        if (uri == null || !MainActivity.isAllowedUri(uri)) {
            Toast.makeText(activity, R.string.javascript_ui_message, Toast.LENGTH_LONG).show()
            return
        }

        // A blank user agent falls back to the activity's, and a blank MIME type to
        // application/octet-stream.
        val pendingDownload = PendingDownload(
            url = url!!,
            userAgent = userAgent.orEmpty().ifBlank { activity.userAgent },
            contentDisposition = contentDisposition.orEmpty(),
            mimeType = mimeType.orEmpty().ifBlank { "application/octet-stream" },
        )

        // Write permission is needed only on Android 9 (P) and below; the download waits in
        // activity.pendingDownload until the permission result.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            activity.pendingDownload = pendingDownload
            activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            activity.startDownload(pendingDownload)
        }
    }
}
