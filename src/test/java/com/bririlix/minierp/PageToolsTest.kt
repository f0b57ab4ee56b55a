/*
 * Robolectric tests of the device features the page uses: speech input and output through
 * SpeechBridge, WebView permission and geolocation prompts and the file chooser through the
 * WebChromeClient, and downloads through the WebView's DownloadListener. Each test launches
 * MainActivity and calls the callback that the WebView or bridge would call. It then reads the
 * outcome from shadows (started activities, requested permissions, TextToSpeech, DownloadManager,
 * toasts) or from the scripts the activity has evaluated in the page. Asynchronous steps are
 * awaited with idleUntil before asserting.
 */
package com.bririlix.minierp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import app.bridge.PendingDownload
import app.bridge.SpeechBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PageToolsTest : AppTestBase() {
    /**
     * A minimal PermissionRequest whose grant and deny only record the call, so a test can see
     * which resources the chrome client granted or whether it denied the request.
     */
    private class PageRequest(private val origin: String, private val resources: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = resources
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun voiceListensSpeaksAndStops() {
        val activity = launch()
        val speech = SpeechBridge(activity)
        speech.listen()
        idleUntil { true }
        val listening = shadowOf(activity).nextStartedActivityForResult.intent
        // Recognition is started with the fa-IR language extra.
        assertEquals("fa-IR", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The padding spaces and inner double quotes let the next assertion show that the text
        // reaches the page trimmed and JSON-escaped inside a detail object.
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" سلام \"نیلا\" "))
        shadowOf(activity).receiveResult(listening, Activity.RESULT_OK, heard)
        idleUntil { scripts(activity).contains("minilomezh:voice-result") }
        assertTrue(scripts(activity).contains("{detail:{\"text\":\"سلام \\\"نیلا\\\"\"}}"))

        speech.speak("خوش آمدید")
        idleUntil { activity.textToSpeech != null }
        val tts = shadowOf(activity.textToSpeech)
        // Nothing is spoken before the engine reports SUCCESS to its init listener; the text waits
        // until then and is spoken from onInit.
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("خوش آمدید", tts.lastSpokenText)
        speech.stop()
        idleUntil { tts.isStopped }
    }

    @Test
    fun voiceErrorsReachThePage() {
        val activity = launch()
        SpeechBridge(activity).listen()
        idleUntil { true }
        val listening = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled recognition with no data must reach the page as a voice-error event.
        shadowOf(activity).receiveResult(listening, Activity.RESULT_CANCELED, null)
        idleUntil { scripts(activity).contains("minilomezh:voice-error") }

        SpeechBridge(activity).speak("متن")
        idleUntil { activity.textToSpeech != null }
        shadowOf(activity.textToSpeech).onInitListener.onInit(TextToSpeech.ERROR)
        // On an init ERROR, the waiting text is discarded and an error message is sent to the
        // page.
        assertNull(activity.pendingSpeech)
        idleUntil { scripts(activity).contains("\u0645\u0648\u062a\u0648\u0631 \u062e\u0648\u0627\u0646\u062f\u0646") }

        // checkActivities(true) makes starting an activity that has no handler throw
        // ActivityNotFoundException, so listen fails and the page receives an error about the
        // speech service.
        shadowOf(app).checkActivities(true)
        SpeechBridge(activity).listen()
        idleUntil { scripts(activity).contains("سرویس تشخیص گفتار") }
    }

    @Test
    fun pagePermissionsAndFileChooserAreAnswered() {
        val activity = launch()
        val chrome = shadowOf(activity.binding.webView).webChromeClient
        // A camera request from the ERP host is mapped to the CAMERA runtime permission, and the
        // page request receives its resource only after that permission is granted.
        val camera = PageRequest("https://erp.example/", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(camera)
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(activity, granted = true)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.granted)

        var geolocation: Boolean? = null
        // The geolocation prompt also goes through a runtime permission request, and granting it
        // answers the callback with allow set to true.
        chrome.onGeolocationPermissionsShowPrompt("https://erp.example", GeolocationPermissions.Callback { _, allow, _ -> geolocation = allow })
        answerPermissions(activity, granted = true)
        assertEquals(true, geolocation)

        val first = mutableListOf<Array<Uri>?>()
        val second = mutableListOf<Array<Uri>?>()
        // Opening a second chooser while the first is pending answers the first callback with
        // null, which cancels it, and keeps the new callback as the pending one.
        assertTrue(chrome.onShowFileChooser(activity.binding.webView, ValueCallback { first.add(it) }, null))
        assertTrue(chrome.onShowFileChooser(activity.binding.webView, ValueCallback { second.add(it) }, null))
        assertEquals(listOf<Array<Uri>?>(null), first)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Robolectric has no WebView provider for FileChooserParams.parseResult, so the picked file's
        // answer (ResultDispatcher kind 0) is not run here; the second callback waits for it.
        assertTrue(second.isEmpty() && activity.fileChooserCallback != null)
    }

    @Test
    fun pagePermissionRulesDenyForeignAndMixedRequests() {
        val activity = launch()
        val chrome = shadowOf(activity.binding.webView).webChromeClient
        // A request from a foreign origin is denied, and so is a request for audio plus MIDI
        // sysex, even though audio alone is granted further down.
        val foreign = PageRequest("https://evil.example/", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        val mixed = PageRequest("https://erp.example/", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX))
        chrome.onPermissionRequest(foreign)
        chrome.onPermissionRequest(mixed)
        idleUntil { foreign.denied && mixed.denied }

        // With RECORD_AUDIO already held, an audio request from the ERP host is granted.
        grant(Manifest.permission.RECORD_AUDIO)
        val audio = PageRequest("https://erp.example/", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(audio)
        idleUntil { audio.granted != null }

        var geolocation: Boolean? = null
        // A foreign origin's geolocation prompt is answered false at once, without any permission
        // round trip.
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", GeolocationPermissions.Callback { _, allow, _ -> geolocation = allow })
        assertEquals(false, geolocation)
    }

    @Test
    fun downloadsGoToTheDownloadManagerOnlyFromErpHosts() {
        val activity = launch()
        val listener = shadowOf(activity.binding.webView).downloadListener
        // The file name is taken from the Content-Disposition argument and shown in a toast, while
        // the URL becomes one DownloadManager request.
        listener.onDownloadStart("https://erp.example/miniapp/report.php?id=3", "", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The test does not know the request id, so it takes the first stored request among ids 0
        // to 9.
        assertEquals(Uri.parse("https://erp.example/miniapp/report.php?id=3"), shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) }).uri)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.pdf"))

        // A link off the ERP hosts is refused with the javascript_ui_message text and adds no
        // request.
        listener.onDownloadStart("https://files.example/a.apk", "", "", "", 10)
        assertEquals(activity.getString(R.string.javascript_ui_message), ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)

        // A refused storage permission drops the download that waited for it.
        activity.pendingDownload = PendingDownload("https://erp.example/a.pdf", "ua", "", "application/pdf")
        // Launches the storage permission request directly, so the refusal path runs while a
        // download is waiting.
        activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        answerPermissions(activity, granted = false)
        assertNull(activity.pendingDownload)
        assertEquals(activity.getString(R.string.storage_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
    }
}
