/*
 * Robolectric tests that drive MainActivity through the "VpnBridge" JavaScript interface of its
 * WebView and check the scripts the app pushes back to the page, which RecordingWebView keeps in
 * order. Connect and disconnect calls finish later, so pushed lets the main looper run until
 * exactly one new script appears. The tunnel runs on the shadowed GoBackend, which goes to any
 * requested state and counts no traffic. Each test starts a fresh activity, and afterwards the
 * tunnel is disconnected.
 */
package com.prisavik.app

import android.app.Activity
import android.os.Looper
import com.prisavik.app.bridge.VpnBridgeInterface
import com.prisavik.app.nativevpn.WireGuardTunnel
import com.prisavik.app.ui.MainActivity
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private val bridge get() = bridgeOf(activity)
    private val scripts get() = Shadow.extract<RecordingWebView>(activity.webView).scripts

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun bridgeOf(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface("VpnBridge") as VpnBridgeInterface

    private fun state(state: String, ip: String?) = "window.onNativeVpnStateChanged && " +
        "window.onNativeVpnStateChanged('$state', ${if (ip == null) "null" else "\"$ip\""});"

    /**
     * The default server key is a fresh, valid public key; tests pass a bad one to force a
     * failure. The assigned_ip carries a /32 prefix, yet the CONNECTED state expects the bare
     * address.
     */
    private fun config(serverKey: String = KeyPair().publicKey.toBase64()) =
        """{"assigned_ip":"10.66.0.2/32","server_endpoint":"127.0.0.1:51820","server_pubkey":"$serverKey",
            "server_name":"Test","connection_id":"c-1"}"""

    /** Runs [action] and lets the main looper run until the app has pushed a script to the page. */
    private fun pushed(action: () -> Unit): String {
        val before = scripts.size
        action()
        // Gives up after ten seconds; the short sleep lets work off the main thread post its
        // result. If nothing or more than one script arrives, single() throws and the test fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (scripts.size == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return scripts.drop(before).single()
    }

    private fun connect() {
        // A null prepare result means VPN permission is already granted, so no permission activity
        // is started.
        ShadowVpnService.setPrepareResult(null)
        // The client key must exist before connecting; without it the connect ends in
        // DISCONNECTED, as the missing-key test shows.
        bridge.getClientPublicKey()
        assertEquals(state("CONNECTED", "10.66.0.2"), pushed { bridge.startConnectConfig(config()) })
    }

    @Before
    fun setUp() {
        activity = start()
    }

    @After
    fun tearDown() = runBlocking<Unit> { WireGuardTunnel.get(activity).disconnect() }

    @Test
    fun opensTheWebsiteWithTheBridge() {
        val webView = activity.webView
        assertEquals("https://vpn-backend.example/app", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" PrisaVikApp/1.0"))
        assertFalse(webView.settings.supportZoom() || webView.isHapticFeedbackEnabled)
        assertFalse(webView.isVerticalScrollBarEnabled || webView.isHorizontalScrollBarEnabled)
        assertTrue(bridge.isNativeApp())
    }

    @Test
    fun pageLoadGetsApiBaseAndState() {
        // Robolectric loads no page, so the page-finished callback is called by hand to trigger
        // the injected scripts.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://vpn-backend.example/app")
        assertEquals(listOf("window.VPN_API_BASE = 'https://vpn-backend.example';", state("DISCONNECTED", null)), scripts)
    }

    @Test
    fun clientKeyIsMadeOnceAndKept() {
        // A fresh install has no private key until a public key is first requested.
        assertNull(activity.keyStoreManager.getPrivateKey())
        val publicKey = bridge.getClientPublicKey()
        assertEquals(publicKey, bridge.getClientPublicKey())
        val restarted = start()
        assertEquals(publicKey, bridgeOf(restarted).getClientPublicKey())
        val privateKey = Key.fromBase64(restarted.keyStoreManager.getPrivateKey()!!)
        assertEquals(publicKey, KeyPair(privateKey).publicKey.toBase64())
    }

    @Test
    fun deviceUuidIsMadeOnceAndKept() {
        val uuid = bridge.getDeviceUuid()
        assertEquals(uuid, UUID.fromString(uuid).toString())
        assertEquals(uuid, bridgeOf(start()).getDeviceUuid())
    }

    @Test
    fun connectsAndMeasuresTheTunnel() {
        connect()
        // Byte counts are zero because the shadow backend reports empty statistics.
        assertEquals("""{"rx_bytes":0,"tx_bytes":0,"connection_id":"c-1"}""", bridge.getConnectionStats())
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://vpn-backend.example/app")
        assertEquals(state("CONNECTED", "10.66.0.2"), scripts.last())
    }

    @Test
    fun asksForVpnPermissionBeforeConnecting() {
        bridge.getClientPublicKey()
        bridge.startConnectConfig(config())
        // Permission was not pre-granted here, so connecting starts the system request. A cancel
        // pushes DISCONNECTED; a second attempt answered with OK connects.
        val denied = shadowOf(activity).nextStartedActivityForResult
        assertEquals(state("DISCONNECTED", null), pushed {
            shadowOf(activity).receiveResult(denied.intent, Activity.RESULT_CANCELED, null)
        })
        bridge.startConnectConfig(config())
        val granted = shadowOf(activity).nextStartedActivityForResult
        assertEquals(state("CONNECTED", "10.66.0.2"), pushed {
            shadowOf(activity).receiveResult(granted.intent, Activity.RESULT_OK, null)
        })
    }

    @Test
    fun startConnectOnlyAsksForVpnPermission() {
        // startConnect takes only a number and merely asks for permission: even when it is
        // granted, no script is pushed and no tunnel comes up.
        bridge.startConnect(7)
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), scripts)
        assertFalse(WireGuardTunnel.get(activity).isConnected)
    }

    @Test
    fun disconnectsTheTunnel() {
        connect()
        assertEquals(state("DISCONNECTED", null), pushed { bridge.startDisconnect() })
        // After a disconnect the connection_id is reported empty.
        assertEquals("""{"rx_bytes":0,"tx_bytes":0,"connection_id":""}""", bridge.getConnectionStats())
    }

    @Test
    fun unusableConfigMissingKeyOrFailedTunnelPushDisconnected() {
        ShadowVpnService.setPrepareResult(null)
        // The key has not been made yet, so even a good config fails.
        assertEquals(state("DISCONNECTED", null), pushed { bridge.startConnectConfig(config()) })
        bridge.getClientPublicKey()
        // A config holding only assigned_ip, then one with an unparseable server key, both end in
        // DISCONNECTED.
        assertEquals(state("DISCONNECTED", null), pushed { bridge.startConnectConfig("""{"assigned_ip":"10.66.0.2"}""") })
        assertEquals(state("DISCONNECTED", null), pushed { bridge.startConnectConfig(config("not-a-key")) })
        assertFalse(WireGuardTunnel.get(activity).isConnected)
    }

    @Test
    fun backGoesBackInTheWebViewThenLeaves() {
        shadowOf(activity.webView).pushEntryToHistory("https://vpn-backend.example/app")
        shadowOf(activity.webView).pushEntryToHistory("https://vpn-backend.example/app/servers")
        // With two history entries, the first back press goes back inside the WebView and keeps
        // the activity open; the second finishes it.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
