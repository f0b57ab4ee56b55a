/*
 * Checks MainActivity's WebView shell under Robolectric. It covers wiring at launch, progress and
 * error panels, giving touch back after each page, notification targets, in-app versus outside
 * navigation, back handling and the host allow list. Tests call the WebView client and chrome
 * client callbacks directly through the shadow, so no real page loads. Results are read from the
 * shadow's last loaded URL, its evaluated scripts and the activities started.
 */
package com.bririlix.minierp

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.window.WindowOnBackInvokedDispatcher
import app.bridge.AppBridge
import app.bridge.MainWebChromeClient
import app.bridge.MainWebViewClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MainScreenTest : AppTestBase() {
    /**
     * A minimal WebResourceRequest in which only the URL and the main-frame flag vary; the other
     * answers are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startShowsTheWiredWebViewAndGivesTouchBackAfterEachPage() {
        val activity = launch()
        val webView = activity.binding.webView
        val web = shadowOf(webView)
        // With no notification target, launch loads START_URL.
        assertEquals(MainActivity.START_URL, web.lastLoadedUrl)
        // JavaScript and DOM storage must both be on, and the three named bridges must be
        // registered for the page.
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(web.webViewClient is MainWebViewClient && web.webChromeClient is MainWebChromeClient)
        for (name in listOf("MinilomezhApp", "MinilomezhSpeech", "MinilomezhPurchase")) {
            assertNotNull(web.getJavascriptInterface(name))
        }
        assertEquals(View.GONE, activity.binding.errorView.visibility)

        web.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, activity.binding.progressBar.visibility)
        // Progress below 100 shows the bar at that value, and 100 hides it.
        assertEquals(40, activity.binding.progressBar.progress)
        web.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, activity.binding.progressBar.visibility)

        // Clickability is switched off first so the test can watch it return. Finishing a page
        // runs the launch script, then restores touch after a delay that 300 ms of looper time
        // covers.
        webView.isClickable = false
        web.webViewClient.onPageFinished(webView, "https://erp.example/miniapp/?vertical=cafe")
        assertTrue(scripts(activity).contains("miniIosLaunch"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(webView.isClickable)

        webView.isClickable = false
        // releasePageTouch restores touch as soon as the main looper idles, with no delay.
        AppBridge(activity).releasePageTouch()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(webView.isClickable)
    }

    @Test
    fun notificationTargetOpensAtStartAndWhenAlreadyOpen() {
        val target = "https://erp.sampleco.example/miniapp/events.php?id=4"
        val controller = Robolectric.buildActivity(
            MainActivity::class.java, Intent(Intent.ACTION_MAIN).putExtra("notification_target_url", target)
        ).setup()
        val activity = controller.get()
        assertEquals(target, shadowOf(activity.binding.webView).lastLoadedUrl)

        val next = "https://erp.sampleco.example/miniapp/events.php?id=5"
        // A new intent to the open activity loads the new target without recreating the activity.
        controller.newIntent(Intent().putExtra("notification_target_url", next))
        assertEquals(next, shadowOf(activity.binding.webView).lastLoadedUrl)
        // A foreign target falls back to the start page.
        activity.openNotificationTarget("https://evil.example/miniapp/")
        assertEquals(MainActivity.START_URL, shadowOf(activity.binding.webView).lastLoadedUrl)
    }

    @Test
    fun navigationKeepsErpPagesInsideAndHandlesErrorsAndBack() {
        val activity = launch()
        val webView = activity.binding.webView
        val client = shadowOf(webView).webViewClient

        // false keeps an ERP page inside the WebView. true means the client handled the URL
        // itself, here by starting an outside activity with that URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://erp.example/minilomezh/index.php")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/place")))
        assertEquals(Uri.parse("https://maps.example/place"), shadowOf(activity).nextStartedActivity.data)

        var canceled = false
        // An SSL error is cancelled and shown as the error panel. A null SslError is enough to
        // reach this path.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { canceled = true }
        }, null as SslError?)
        assertTrue(canceled)
        assertEquals(View.VISIBLE, activity.binding.errorView.visibility)

        // Retry hides the panel again.
        activity.binding.retryButton.performClick()
        assertEquals(View.GONE, activity.binding.errorView.visibility)
        val offline = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A failed subresource leaves the panel hidden; only a main-frame failure shows it.
        client.onReceivedError(webView, request("https://erp.example/x.png", mainFrame = false), offline)
        assertEquals(View.GONE, activity.binding.errorView.visibility)
        client.onReceivedError(webView, request("https://erp.example/minilomezh/"), offline)
        assertEquals(View.VISIBLE, activity.binding.errorView.visibility)

        // API 33+: back arrives through the callback registered with BackNavigationBridge.
        val window = activity.onBackInvokedDispatcher.let { proxy ->
            proxy.javaClass.getDeclaredField("mActualDispatcher").apply { isAccessible = true }.get(proxy)
        } as WindowOnBackInvokedDispatcher
        // The window's real dispatcher is reached through the proxy's private field. Its top
        // callback is the one registered last, the activity's back handler.
        val back = window.topCallback
        shadowOf(webView).setCanGoBack(true)
        back.onBackInvoked()
        // With history, back steps the WebView back once and the activity stays. Without history,
        // back finishes the activity.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        back.onBackInvoked()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceInfoCarriesTheDeviceJsonKeysAndTheStore() {
        val info = JSONObject(AppBridge(launch()).getInfo())
        // getInfo returns a JSON string whose id starts with android: and which includes the
        // version, the store and the device keys.
        assertTrue(info.getString("id").startsWith("android:"))
        assertEquals("MINILOMEZH_ANDROID", info.getString("platform"))
        assertEquals("1.0.4", info.getString("appVersion"))
        assertEquals("bazaar", info.getString("storeProvider"))
        for (key in listOf("osVersion", "manufacturer", "model")) assertTrue(info.has(key))
    }

    @Test
    fun uriRulesAllowOnlyHttpsErpHosts() {
        // Host matching ignores case, and a bare ERP host with no path still counts as an ERP URI.
        assertTrue(MainActivity.isAllowedUri(Uri.parse("https://erp.example/minilomezh/index.php")))
        assertTrue(MainActivity.isAllowedUri(Uri.parse("https://ERP.SAMPLECO.EXAMPLE/miniapp/")))
        assertTrue(MainActivity.isErpUri(Uri.parse("https://erp.sampleco.example")))
        // The refused cases are plain http, script and file schemes, an ERP name used as a prefix
        // of another host, and an ERP name that appears only in the query.
        for (refused in listOf(
            "http://erp.example/minilomezh/", "javascript:alert(1)", "file:///sdcard/a.html",
            "https://erp.example.evil.example/", "https://evil.example/?erp.example",
        )) {
            // The URI is the assertion message, so a failure names the case.
            assertFalse(refused, MainActivity.isAllowedUri(Uri.parse(refused)))
        }
        assertFalse(MainActivity.isErpUri(null))
    }
}
