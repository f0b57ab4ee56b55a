package com.bririlix.minierp

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.widget.Toast
import android.window.OnBackInvokedCallback
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.backnav.BackNavigationBridge
import app.bridge.ActionDispatcher
import app.bridge.ActivityActionRunnable
import app.bridge.ActivityUiRunnable
import app.bridge.ActivityValueSupplier
import app.bridge.ApiResponse
import app.bridge.AppBridge
import app.bridge.BiometricAuthCallback
import app.bridge.ChainCallback
import app.bridge.DialogClickListener
import app.bridge.ErrorCallback
import app.bridge.ListenerRegistry
import app.bridge.MainButtonClickListener
import app.bridge.MainWebChromeClient
import app.bridge.MainWebViewClient
import app.bridge.PaymentManager
import app.bridge.PendingDownload
import app.bridge.PostActionTask
import app.bridge.PurchaseBridge
import app.bridge.PurchaseFilterCallback
import app.bridge.PurchaseQueryHandler
import app.bridge.PushSupport
import app.bridge.ResultDispatcher
import app.bridge.SafeBrowsingHelper
import app.bridge.SpeechBridge
import app.bridge.SubscriptionQueryHandler
import app.bridge.SubscriptionsHandler
import app.bridge.TextToSpeechInitListener
import app.bridge.WebDownloadListener
import app.location.PermissionUtils
import com.bririlix.minierp.databinding.ActivityMainBinding
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : FragmentActivity() {
    lateinit var binding: ActivityMainBinding
    @JvmField val handler = Handler(Looper.getMainLooper())
    /** Network and other slow steps run here, one at a time. */
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField var destroyed = false
    var userAgent = ""

    /** The encrypted store shared with PushSupport.getPushPrefs. */
    val prefs: SharedPreferences by lazy { ActivityValueSupplier(this, 5)() as SharedPreferences }
    val billingManager: PaymentManager by lazy { ActivityValueSupplier(this, 4)() as PaymentManager }
    val storeProvider = "bazaar"
    private val backRegistry = ListenerRegistry(this)

    // One launcher per ResultDispatcher kind.
    val fileChooserLauncher = launcher(ActivityResultContracts.StartActivityForResult(), 0)
    val speechLauncher = launcher(ActivityResultContracts.StartActivityForResult(), 1)
    val locationPermissionLauncher = launcher(ActivityResultContracts.RequestMultiplePermissions(), 2)
    val permissionLauncher = launcher(ActivityResultContracts.RequestMultiplePermissions(), 3)
    val notificationPermissionLauncher = launcher(ActivityResultContracts.RequestPermission(), 4)
    val foregroundLocationLauncher = launcher(ActivityResultContracts.RequestMultiplePermissions(), 5)
    val backgroundLocationLauncher = launcher(ActivityResultContracts.RequestPermission(), 6)
    @JvmField val settingsLauncher = launcher(ActivityResultContracts.StartActivityForResult(), 7)
    val storagePermissionLauncher = launcher(ActivityResultContracts.RequestPermission(), 8)

    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    var permissionRequest: PermissionRequest? = null
    var pendingGeolocationOrigin: String? = null
    var geolocationCallback: GeolocationPermissions.Callback? = null
    var notificationPermissionAsked = false
    var pendingDownload: PendingDownload? = null
    var pendingTargetUrl: String? = null

    @JvmField var textToSpeech: TextToSpeech? = null
    @JvmField var ttsReady = false
    @JvmField var pendingSpeech: String? = null

    @JvmField var connectionGeneration = 0
    @JvmField var billingConnecting = false
    @JvmField var billingReady = false
    @JvmField var retryCount = 0
    @JvmField var retryScheduled = false
    @JvmField var purchaseBusy = false
    @JvmField var pendingPurchaseJson: String? = null

    @Suppress("UNCHECKED_CAST")
    private fun <I, O> launcher(contract: ActivityResultContract<I, O>, kind: Int): ActivityResultLauncher<I> =
        registerForActivityResult(contract, ResultDispatcher(this, kind) as ActivityResultCallback<O>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.retryButton.setOnClickListener(MainButtonClickListener(this))

        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        userAgent = webView.settings.userAgentString.orEmpty()
        webView.webViewClient = MainWebViewClient(this)
        webView.webChromeClient = MainWebChromeClient(this)
        webView.setDownloadListener(WebDownloadListener(webView, this))
        webView.addJavascriptInterface(AppBridge(this), "MinilomezhApp")
        webView.addJavascriptInterface(SpeechBridge(this), "MinilomezhSpeech")
        webView.addJavascriptInterface(PurchaseBridge(this), "MinilomezhPurchase")
        SafeBrowsingHelper.enableSafeBrowsing(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val callback = OnBackInvokedCallback { goBack() }
            BackNavigationBridge.registerBackCallback(onBackInvokedDispatcher, callback)
            backRegistry.listeners.add(callback)
        }

        connectBilling()
        val target = intent?.getStringExtra("notification_target_url")
        if (target != null) openIntentTarget(target) else webView.loadUrl(START_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("notification_target_url")?.let(::openIntentTarget)
    }

    /** A notification's target is kept until a login can open it, and opened now. */
    private fun openIntentTarget(url: String) {
        pendingTargetUrl = url
        openNotificationTarget(url)
    }

    /** Opens [url], relative to the start page, in the WebView when allowed; else the start page. */
    fun openNotificationTarget(url: String) {
        val target = runCatching { URL(URL(START_URL), url).toString() }.getOrDefault(START_URL)
        binding.webView.loadUrl(if (isAllowedUri(Uri.parse(target))) target else START_URL)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        goBack()
    }

    /** Back walks the WebView's history first and leaves the app when there is none. */
    private fun goBack() {
        if (binding.webView.canGoBack()) binding.webView.goBack() else finish()
    }

    override fun onDestroy() {
        destroyed = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backRegistry.listeners.forEach { BackNavigationBridge.unregisterBackCallback(onBackInvokedDispatcher, it!!) }
            backRegistry.listeners.clear()
        }
        textToSpeech?.shutdown()
        textToSpeech = null
        executor.shutdown()
        super.onDestroy()
    }

    fun onAppPageLoaded() {
        CookieManager.getInstance().flush()
        binding.progressBar.visibility = View.GONE
    }

    /** Gives the page its touch back once it has loaded. */
    fun releasePageTouch() {
        ActivityUiRunnable(this, 0).run()
    }

    /** The retry button: hides the error view and loads the page again. */
    fun showPrimaryView() {
        binding.errorView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.webView.reload()
    }

    fun showMessage(message: String, long: Boolean) {
        Toast.makeText(this, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun buildDeviceInfo(): JSONObject = PushSupport.buildDeviceJson(this)

    /** POSTs [payload] to the ERP server with the page's CSRF [token] and the WebView's cookies. */
    fun postJson(path: String, payload: JSONObject, token: String): JSONObject =
        sendJson(path, payload, token, CookieManager.getInstance().getCookie(serverUrl)).json

    /** Sends a `minilomezh:` CustomEvent to the page; JSONObject quoting keeps the detail safe. */
    private fun dispatchPageEvent(name: String, detail: JSONObject) {
        handler.post(
            ActivityActionRunnable(this, "window.dispatchEvent(new CustomEvent('minilomezh:$name',{detail:$detail}));", 1)
        )
    }

    // Biometric login.
    fun isBiometricAvailable(): Boolean =
        BiometricManager.from(this).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    fun showBiometricPrompt(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("ورود با اثر انگشت")
            .setNegativeButtonText("انصراف")
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .build()
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), BiometricAuthCallback(onSuccess, onError, this))
            .authenticate(info)
    }

    fun verifyBiometricToken() {
        val token = prefs.getString("biometric_token", null)
        if (token.isNullOrBlank()) dispatchBiometricResult(getString(R.string.biometric_failed), false)
        else executor.execute(ActivityActionRunnable(this, token, 3))
    }

    fun dispatchBiometricResult(message: String, ok: Boolean) =
        dispatchPageEvent("biometric-result", JSONObject().put("ok", ok).put("message", message))

    fun clearSecureAccess() = dispatchPageEvent("secure-access-cleared", JSONObject())

    // Voice.
    fun dispatchVoiceError(message: String) = dispatchPageEvent("voice-error", JSONObject().put("message", message))

    /** Speaks [text] in fa-IR; until the engine is ready the latest text waits in pendingSpeech. */
    fun speakText(text: String) {
        val tts = textToSpeech ?: TextToSpeech(this, TextToSpeechInitListener(this)).also { textToSpeech = it }
        if (!ttsReady) {
            pendingSpeech = text
            return
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "minilomezh-speech")
    }

    // Downloads.
    fun startDownload(download: PendingDownload) {
        val fileName = URLUtil.guessFileName(download.url, download.contentDisposition, download.mimeType)
        val request = DownloadManager.Request(Uri.parse(download.url))
            .setMimeType(download.mimeType)
            .addRequestHeader("User-Agent", download.userAgent)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        CookieManager.getInstance().getCookie(download.url)?.let { request.addRequestHeader("Cookie", it) }
        getSystemService(DownloadManager::class.java).enqueue(request)
        showMessage("دانلود $fileName آغاز شد.", false)
    }

    // Background location.
    fun requestBackgroundLocation() {
        if (PermissionUtils.hasBackgroundLocationPermission(this)) {
            enableBackgroundLocation()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 "always" can only be chosen in the app's settings page.
            AlertDialog.Builder(this)
                .setTitle("ثبت موقعیت در پس\u200cزمینه")
                .setMessage("برای ثبت موقعیت در ساعات شیفت، در تنظیمات برنامه دسترسی موقعیت را روی «همیشه مجاز» بگذارید.")
                .setPositiveButton("تنظیمات", DialogClickListener(this, 1))
                .setNegativeButton("انصراف", DialogClickListener(this, 0))
                .show()
        } else {
            backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    /** Saves the consent and starts tracking; on API 33+ the notification permission is asked first, once. */
    fun enableBackgroundLocation() {
        getSharedPreferences("minilomezh_background_location", Context.MODE_PRIVATE).edit()
            .putBoolean("tracking_consent", true).apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationPermissionAsked &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionAsked = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        PermissionUtils.startLocationService(this)
        dispatchLocationStatus(null)
    }

    fun dispatchLocationStatus(message: String?) =
        dispatchPageEvent("background-location", PermissionUtils.locationState(this).put("message", message.orEmpty()))

    // In-app purchase.
    fun connectBilling() {
        if (destroyed) return
        val generation = ++connectionGeneration
        billingConnecting = true
        billingManager.connection = billingManager.getPayment().connect {
            connectionSucceed(ActionDispatcher(0, PostActionTask(generation, 0, this@MainActivity)))
            connectionFailed(ErrorCallback(ActionDispatcher(5, PostActionTask(generation, 1, this@MainActivity)), 0))
            disconnected(PostActionTask(generation, 2, this@MainActivity))
        }
    }

    /** One retry at a time, each waiting 2 s longer than the last, at most 30 s. */
    fun scheduleBillingRetry() {
        if (retryScheduled || destroyed) return
        retryScheduled = true
        retryCount++
        handler.postDelayed(ActivityUiRunnable(this, 1), (retryCount * 2_000L).coerceAtMost(30_000L))
    }

    fun queryOwnedProducts() {
        billingManager.getPayment().getSubscribedProducts(SubscriptionQueryHandler(SubscriptionsHandler(0, this), 0))
    }

    /**
     * The page's purchase: {product_sku, module_key, target_user_id, action, token (the page's CSRF),
     * subscription}. Earlier unconsumed purchases of the product are settled first (ChainCallback follows).
     */
    fun handlePurchaseRequest(json: String) {
        if (purchaseBusy) {
            dispatchBillingStatus("خرید دیگری در جریان است؛ کمی صبر کنید.", false, true)
            return
        }
        if (!billingReady) {
            pendingPurchaseJson = json
            dispatchBillingStatus(getString(R.string.billing_not_configured), false, true)
            if (!billingConnecting) connectBilling()
            return
        }
        val request = runCatching { JSONObject(json) }.getOrNull()
        val productSku = request?.optString("product_sku").orEmpty()
        if (request == null || productSku.isBlank()) {
            dispatchBillingStatus(getString(R.string.bridge_unknown), true, false)
            return
        }
        purchaseBusy = true
        val moduleKey = request.optString("module_key")
        val targetUserId = request.optInt("target_user_id")
        val action = request.optString("action")
        val token = request.optString("token")
        val next = ChainCallback(this, moduleKey, productSku, targetUserId, action, token, !request.optBoolean("subscription"))
        // PurchaseFilterCallback's slots hand the token, endpoint and action on to PurchaseTask by position.
        billingManager.getPayment().getPurchasedProducts(
            PurchaseQueryHandler(
                PurchaseFilterCallback(this, moduleKey, productSku, targetUserId, token, ChainCallback.VERIFY_PATH, action, next),
                0
            )
        )
    }

    @JvmOverloads
    fun dispatchBillingStatus(message: String, error: Boolean, busy: Boolean, result: JSONObject? = null) =
        dispatchPageEvent(
            "billing-status",
            JSONObject().put("message", message).put("error", error).put("busy", busy).putOpt("result", result)
        )

    /** The server's answer to a verified purchase, reported to the page; the purchase is over. */
    fun handlePurchaseError(json: JSONObject) {
        purchaseBusy = false
        dispatchBillingStatus(json.optString("message", json.optString("error")), !json.optBoolean("ok"), false, json)
    }

    companion object {
        const val START_URL = "https://erp.example/miniapp/?vertical=cafe"
        private val ERP_HOSTS = setOf("erp.example", "erp.sampleco.example")

        /** The ERP server's address: the Java system property `minierp.server.url`, else the ERP host. */
        @JvmStatic
        val serverUrl: String
            get() = System.getProperty("minierp.server.url", "https://erp.sampleco.example")

        /** An ERP origin: https on one of the ERP hosts. */
        @JvmStatic
        fun isErpUri(uri: Uri?): Boolean = uri?.scheme == "https" && uri.host?.lowercase() in ERP_HOSTS

        /** What the WebView may load itself: pages of the ERP origins. */
        @JvmStatic
        fun isAllowedUri(uri: Uri): Boolean = isErpUri(uri)

        @JvmStatic
        fun openExternalUri(activity: MainActivity, uri: Uri) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (missingApp: ActivityNotFoundException) {
                activity.showMessage("برنامه‌ای برای باز کردن این پیوند پیدا نشد.", false)
            }
        }

        /** A load error: the error view with its retry button covers the page. */
        @JvmStatic
        fun showErrorView(activity: MainActivity) {
            activity.binding.progressBar.visibility = View.GONE
            activity.binding.errorView.visibility = View.VISIBLE
        }

        /** POSTs JSON to [serverUrl] + [path]; the answer comes back whatever its status, network errors throw. */
        @JvmStatic
        @JvmOverloads
        fun sendJson(path: String, payload: JSONObject, csrfToken: String = "", cookie: String? = null): ApiResponse {
            val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                if (csrfToken.isNotBlank()) connection.setRequestProperty("X-CSRF-Token", csrfToken)
                if (cookie != null) connection.setRequestProperty("Cookie", cookie)
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                return ApiResponse(code, JSONObject(body.ifBlank { "{}" }))
            } finally {
                connection.disconnect()
            }
        }
    }
}
