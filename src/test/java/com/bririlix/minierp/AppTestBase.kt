package com.bririlix.minierp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import ir.cafebazaar.poolakey.StoreAccount
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.erp.ErpStandInServer
import standin.keystore.AndroidKeyStoreStandIn

/** Runs each test against the ERP stand-in on loopback, the device keystore stand-in and a test WorkManager. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var app: Application

    @Before
    fun setUpHost() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("minierp.server.url", server.url())
        app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        StoreAccount.paid = false
        StoreAccount.inApp.clear()
        StoreAccount.subscriptions.clear()
    }

    @After
    fun tearDownHost() {
        BackgroundLocationService.running = false
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Answers the activity's last permission request the way Android delivers it. */
    fun answerPermissions(activity: MainActivity, granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { if (granted) 0 else -1 })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Runs the main looper until [done] holds, letting executor threads and the stand-in answer. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /** Scripts the activity ran in its WebView so far (page events included). */
    fun scripts(activity: MainActivity): String = shadowOf(activity.binding.webView).lastEvaluatedJavascript.orEmpty()

    fun standIn(path: String, body: JSONObject = JSONObject()): JSONObject = MainActivity.sendJson(path, body).json

    /** A CSRF value as a logged-in page carries it. */
    fun csrf(): String = standIn("/stand-in/session").getString("csrf")

    companion object {
        val server: ErpStandInServer by lazy { ErpStandInServer.start(0) }
    }
}
