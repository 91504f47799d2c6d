/*
 * Hosts a WebView on the backend's /app page and lets its scripts drive a WireGuard tunnel through
 * a JavaScript bridge object. A connect request arrives as JSON in handleStartConnectConfig. It is
 * parsed into a PendingConfig and kept in pendingConfig while the system VPN consent is asked for.
 * Once consent is granted, or when none is needed, executeConnect reads the client key from
 * KeyStoreManager and runs the tunnel connect in lifecycleScope. Results go back to the page
 * through the static broadcastStateChange, which reaches the live activity through
 * currentInstance; onCreate sets it and onDestroy clears it.
 */
package com.prisavik.app.ui

import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.prisavik.app.R
import com.prisavik.app.bridge.VpnBridgeInterface
import com.prisavik.app.nativevpn.WireGuardTunnel
import com.prisavik.app.security.DeviceIdentity
import com.prisavik.app.security.KeyStoreManager
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Main Activity — hosts the WebView that loads the website frontend.
 * The native VPN tunnel state is NEVER displayed by the website directly.
 * The website receives a normalized { vpnState: 'CONNECTED', assignedIp } only.
 */
class MainActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var keyStoreManager: KeyStoreManager
    lateinit var deviceUuid: String
    private lateinit var wireGuardTunnel: WireGuardTunnel

    /**
     * One connect request as parsed from the page's JSON; after parsing, dnsServers always holds
     * at least one entry.
     */
    data class PendingConfig(
        val assignedIp: String,
        val serverEndpoint: String,
        val serverPubKey: String,
        val dnsServers: List<String>,
        val serverName: String,
        val connectionId: String
    )

    /**
     * Keeps the parsed config across the consent dialog so the launcher callback can connect with
     * it. Each new config overwrites it and nothing clears it, so consent started from
     * handleStartConnect reuses the last config if one exists.
     */
    private var pendingConfig: PendingConfig? = null

    private val vpnPrepareLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // If consent is granted but no config was ever stored, nothing connects and no state
            // is broadcast.
            pendingConfig?.let { executeConnect(it) }
        } else {
            Log.w(TAG, "VPN permission denied by user")
            broadcastStateChange("DISCONNECTED", null)
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        const val BACKEND_URL = "https://vpn-backend.example"

        /**
         * Points at the most recently created activity; broadcastStateChange does nothing while it
         * is null.
         */
        var currentInstance: MainActivity? = null

        /**
         * Pushes a VPN state change back to the WebView.
         */
        fun broadcastStateChange(vpnState: String, assignedIp: String?) {
            // WebView calls must run on the UI thread, and callers may be on other threads.
            currentInstance?.runOnUiThread {
                // JSONObject.quote makes the IP a quoted, escaped JS string literal, and a null IP
                // becomes the bare JS null. vpnState is placed between single quotes without
                // escaping, so only the fixed state words used in this class are passed.
                val ipParam = if (assignedIp != null) JSONObject.quote(assignedIp) else "null"
                currentInstance?.webView?.evaluateJavascript(
                    "window.onNativeVpnStateChanged && window.onNativeVpnStateChanged('$vpnState', $ipParam);",
                    null
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Set before the page loads so that callbacks arriving during and after the load reach
        // this instance.
        currentInstance = this
        keyStoreManager = KeyStoreManager(this)
        deviceUuid = DeviceIdentity.getDeviceUuid(this)

        wireGuardTunnel = WireGuardTunnel.get(this)

        webView = findViewById(R.id.appWebView)
        configureWebView()
        webView.loadUrl("$BACKEND_URL/app")
    }

    private fun configureWebView() {
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends to the WebView's existing user agent instead of replacing it.
            userAgentString = "$userAgentString PrisaVikApp/1.0"
            textZoom = 100
        }
        webView.isHapticFeedbackEnabled = false
        webView.isLongClickable = false
        webView.setOnLongClickListener { true }
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        // Bridge — hides raw VPN details from the website
        webView.addJavascriptInterface(VpnBridgeInterface(this), "VpnBridge")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Inject JS variable so website knows to use native VPN on Android
                webView.evaluateJavascript(
                    "window.VPN_API_BASE = '$BACKEND_URL';",
                    null
                )
                
                // On page load, check connection state
                val currentState = if (wireGuardTunnel.isConnected) "CONNECTED" else "DISCONNECTED"
                // The IP is read only while connected; otherwise the page receives null.
                val currentIp = if (wireGuardTunnel.isConnected) wireGuardTunnel.currentIp else null
                broadcastStateChange(currentState, currentIp)
            }
        }
    }

    /**
     * Entry point for Website to trigger VPN connection.
     * Takes the WireGuard config as JSON from the website.
     * Does NOT expose ANY raw VPN errors or technical diagnostics to the website.
     */
    fun handleStartConnectConfig(configJson: String) {
        try {
            Log.i(TAG, "handleStartConnectConfig received: $configJson")
            val obj = JSONObject(configJson)
            // getString throws when a required key is missing, which lands in the catch below.
            // server_name and connection_id fall back to defaults instead.
            val assignedIp = obj.getString("assigned_ip")
            val serverEndpoint = obj.getString("server_endpoint")
            val serverPubKey = obj.getString("server_pubkey")
            val serverName = obj.optString("server_name", "VPN Server")
            val connectionId = obj.optString("connection_id", "")
            
            val dnsServers = mutableListOf<String>()
            val dnsArr = obj.optJSONArray("dns_servers")
            if (dnsArr != null) {
                for (i in 0 until dnsArr.length()) {
                    dnsServers.add(dnsArr.getString(i))
                }
            }
            // An absent or empty dns_servers array falls back to two public resolvers.
            if (dnsServers.isEmpty()) {
                dnsServers.add("1.1.1.1")
                dnsServers.add("8.8.8.8")
            }

            pendingConfig = PendingConfig(assignedIp, serverEndpoint, serverPubKey, dnsServers, serverName, connectionId)
            
            // prepare returns an intent when the user still has to consent and null when consent
            // already exists. In the first case, the launcher callback connects using
            // pendingConfig.
            val prepareIntent = VpnService.prepare(this)
            if (prepareIntent != null) {
                vpnPrepareLauncher.launch(prepareIntent)
            } else {
                // pendingConfig was assigned just above, so it is non-null here.
                executeConnect(pendingConfig!!)
            }
        } catch (e: Exception) {
            // Any parse failure is reported to the page only as DISCONNECTED, with no detail.
            Log.e(TAG, "Error parsing startConnectConfig", e)
            broadcastStateChange("DISCONNECTED", null)
        }
    }

    /**
     * Only requests VPN permission; connecting needs the full config from handleStartConnectConfig.
     */
    fun handleStartConnect(serverId: Int) {
        // When consent already exists, prepare returns null and this method does nothing,
        // broadcasting no state.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPrepareLauncher.launch(intent)
        }
    }

    private fun executeConnect(cfg: PendingConfig) {
        val clientPrivKey = keyStoreManager.getPrivateKey()
        // Without a stored key, no connect is attempted and the page sees DISCONNECTED.
        if (clientPrivKey.isNullOrEmpty()) {
            Log.e(TAG, "Client private key missing from KeyStore")
            broadcastStateChange("DISCONNECTED", null)
            return
        }
        
        // lifecycleScope cancels this coroutine if the activity is destroyed before connect
        // returns.
        lifecycleScope.launch {
            val success = wireGuardTunnel.connect(
                clientPrivKey,
                cfg.assignedIp,
                cfg.serverPubKey,
                cfg.serverEndpoint,
                cfg.dnsServers,
                cfg.connectionId
            )
            
            if (success) {
                broadcastStateChange("CONNECTED", cfg.assignedIp.replace("/32", ""))
            } else {
                broadcastStateChange("DISCONNECTED", null)
            }
        }
    }

    fun handleStartDisconnect() {
        lifecycleScope.launch {
            wireGuardTunnel.disconnect()
            // DISCONNECTED is broadcast once disconnect returns, whatever its outcome.
            broadcastStateChange("DISCONNECTED", null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The isInitialized check covers a back press before onCreate has assigned webView.
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }

    override fun onDestroy() {
        // Clears the reference only if it still points here, so a newer activity created before
        // this one is destroyed keeps its reference.
        if (currentInstance == this) currentInstance = null
        super.onDestroy()
    }
}
