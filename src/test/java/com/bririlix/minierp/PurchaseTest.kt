/*
 * Robolectric tests of the in-app purchase flow. PurchaseBridge hands a request to the activity,
 * which obtains a challenge payload from the server, buys through the store account, verifies the
 * receipt with the server and consumes the purchase when the reply says so; each outcome is
 * reported to the page as a script. The tests set and read StoreAccount's paid flag and its inApp
 * and subscriptions lists directly, without an instance. purchaseBusy marks a flow in progress and
 * must be false after every finished or failed flow, while billingReady and connectionGeneration
 * track the store connection.
 */
package com.bririlix.minierp

import android.os.Looper
import app.actions.ConsumeTask
import app.bridge.ChainCallback
import app.bridge.PurchaseBridge
import app.bridge.StateResetTask
import app.bridge.StorePurchaseReceipt
import com.sun.net.httpserver.HttpServer
import ir.cafebazaar.poolakey.StoreAccount
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PurchaseTest : AppTestBase() {
    /**
     * The request body the page would send; token carries the CSRF value that the challenge
     * request needs, and is a dummy only where no real challenge is wanted.
     */
    private fun payload(token: String) = JSONObject().put("product_sku", "module_crm").put("module_key", "crm")
        .put("action", "activate").put("token", token).toString()

    /**
     * Launches MainActivity and waits until billingReady, which every purchase below assumes.
     */
    private fun connected(): MainActivity = launch().also { activity -> idleUntil { activity.billingReady } }

    /**
     * Advances the main looper's clock by the given time, which runs delayed posts such as retries
     * and reconnects.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun unpaidStoreEndsThePurchaseAsNotPaid() {
        val activity = connected()
        idleUntil { scripts(activity).contains("minilomezh:subscriptions") }
        PurchaseBridge(activity).purchase(payload(csrf()))
        // With StoreAccount.paid left false, the store reports billing as unavailable; the flow
        // ends with an error script and clears purchaseBusy.
        idleUntil { scripts(activity).contains(activity.getString(R.string.billing_services_unavailable)) }
        assertFalse(activity.purchaseBusy)
        assertTrue(scripts(activity).contains("\"error\":true"))
    }

    @Test
    fun paidPurchaseIsVerifiedConsumedAndReported() {
        val activity = connected()
        // used_payloads counts the payloads the server has verified, so a successful purchase
        // raises it by one.
        val used = standIn("/stand-in/state").getInt("used_payloads")
        StoreAccount.paid = true
        PurchaseBridge(activity).purchase(payload(csrf()))
        idleUntil { scripts(activity).contains("\"result\"") }
        assertFalse(activity.purchaseBusy)
        assertTrue(scripts(activity).contains("\"consume\":true"))
        // An empty inApp list shows that the purchase was consumed after the server asked for it.
        assertTrue(StoreAccount.inApp.isEmpty())
        assertEquals(used + 1, standIn("/stand-in/state").getInt("used_payloads"))
    }

    @Test
    fun paidSubscriptionIsVerifiedAndStaysOwned() {
        val activity = connected()
        // Marks module_vip as a subscription SKU on the server, so verification answers with
        // consume false and the purchase stays in StoreAccount.subscriptions.
        standIn("/stand-in/settings", JSONObject().put("subscription_skus", JSONArray().put("module_vip")))
        val used = standIn("/stand-in/state").getInt("used_payloads")
        StoreAccount.paid = true
        PurchaseBridge(activity).purchase(
            JSONObject(payload(csrf())).put("product_sku", "module_vip").put("subscription", true).toString()
        )
        idleUntil { scripts(activity).contains("\"result\"") }
        assertFalse(activity.purchaseBusy)
        assertTrue(scripts(activity).contains("\"error\":false"))
        assertTrue(scripts(activity).contains("\"consume\":false"))
        assertEquals(listOf("module_vip"), StoreAccount.subscriptions.map { it.productId })
        assertEquals(used + 1, standIn("/stand-in/state").getInt("used_payloads"))
    }

    @Test
    fun earlierUnconsumedPurchaseIsSettledFirst() {
        val activity = connected()
        val csrf = csrf()
        val challenge = JSONObject().put("provider", "bazaar").put("module_key", "crm").put("product_sku", "module_crm")
        // A payload really issued for this CSRF value, so the older unconsumed purchase built with
        // it passes verification and is consumed before the new purchase goes ahead.
        val issued = MainActivity.sendJson(ChainCallback.CHALLENGE_PATH, challenge, csrf).json.getString("developer_payload")
        StoreAccount.inApp.add(PurchaseInfo.create("module_crm", "earlier-token", issued))

        PurchaseBridge(activity).purchase(payload(csrf))
        idleUntil { StoreAccount.inApp.isEmpty() }
        // Then the new purchase goes on to the (unpaid) store.
        idleUntil { scripts(activity).contains(activity.getString(R.string.billing_services_unavailable)) }
    }

    @Test
    fun consumeIsRetriedTwiceThenReported() {
        val activity = connected()
        activity.purchaseBusy = true
        // A ConsumeTask with a retry count of 2 for a token the store never sold, so every consume
        // fails; the flow is still busy after 2 seconds of looper time and has given up and
        // reported the failure by 3 seconds.
        activity.handler.post(ConsumeTask(activity, StorePurchaseReceipt("{}", "", "never-sold"), JSONObject().put("ok", true), 2))
        idleFor(2_000)
        assertTrue(activity.purchaseBusy)
        idleFor(1_000)
        assertFalse(activity.purchaseBusy)
        assertTrue(scripts(activity).contains("\u0627\u0639\u062a\u0628\u0627\u0631 \u0634\u0627\u0631\u0698 \u0634\u062f"))
    }

    @Test
    fun busyShortChallengeAndStaleConnectionsAreRefused() {
        val activity = connected()
        activity.purchaseBusy = true
        // A request made while purchaseBusy is set is answered with busy true and starts no flow.
        activity.handlePurchaseRequest(payload("x"))
        idleFor(0)
        assertTrue(scripts(activity).contains("\"busy\":true"))
        activity.purchaseBusy = false

        // A local server whose challenge payload is too short for the app, so the app refuses the
        // challenge, reports an error and clears purchaseBusy.
        val shortChallenge = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        shortChallenge.createContext("/") { exchange ->
            val body = """{"ok":true,"developer_payload":"too-short"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        shortChallenge.start()
        System.setProperty("minierp.server.url", "http://127.0.0.1:${shortChallenge.address.port}")
        PurchaseBridge(activity).purchase(payload("x"))
        idleUntil { scripts(activity).contains("ساخت چالش خرید انجام نشد.") }
        assertFalse(activity.purchaseBusy)
        shortChallenge.stop(0)

        val current = activity.connectionGeneration
        // A reset from an older generation is ignored; one from the current generation marks
        // billing as not ready and schedules a retry, which reconnects within 2.5 seconds and
        // raises the generation by one.
        StateResetTask(current - 1, 1, activity).run()
        assertTrue(activity.billingReady)
        assertFalse(activity.retryScheduled)
        StateResetTask(current, 1, activity).run()
        assertFalse(activity.billingReady)
        assertTrue(activity.retryScheduled)
        idleFor(2_500)
        assertTrue(activity.billingReady)
        assertEquals(current + 1, activity.connectionGeneration)
    }
}
