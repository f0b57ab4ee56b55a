/*
 * Runs the app from a single Robolectric test. The server is started on a free loopback port (port
 * 0). The minierp.server.url property is set before MainActivity is built so the activity picks it
 * up, and AndroidKeyStoreStandIn is installed. After the main looper idles, the state of the
 * views, the JavaScript bridges and billing is printed.
 */
package com.bririlix.minierp

import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.erp.ErpStandInServer
import standin.keystore.AndroidKeyStoreStandIn

/**
 * The start command (see README): starts the ERP stand-in on loopback, points the app's server
 * setting at it, launches MainActivity as the launcher would under Robolectric and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = ErpStandInServer.start(0)
        System.setProperty("minierp.server.url", server.url())
        AndroidKeyStoreStandIn.install()

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() moves the activity through create, start and resume; idling the main looper
        // afterwards lets posted work such as the first page load run before the views are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val web = shadowOf(activity.binding.webView)
        fun shown(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"
        println("ERP server (stand-in): ${MainActivity.serverUrl}")
        println("WebView loaded:        ${web.lastLoadedUrl}")
        println("WebView:               ${shown(activity.binding.webView)}, JavaScript ${activity.binding.webView.settings.javaScriptEnabled}")
        println("Progress bar:          ${shown(activity.binding.progressBar)}")
        println("Error view:            ${shown(activity.binding.errorView)} (retry button: ${activity.binding.retryButton.text})")
        for (name in listOf("MinilomezhApp", "MinilomezhSpeech", "MinilomezhPurchase")) {
            // Prints null for any bridge name the WebView has no interface under.
            println("Bridge $name:  ${web.getJavascriptInterface(name)?.javaClass?.simpleName}")
        }
        println("Store billing:         ready=${activity.billingReady}, provider=${activity.storeProvider}")
        // Stops the server so the test ends without its listener still running.
        server.stop()
    }
}
