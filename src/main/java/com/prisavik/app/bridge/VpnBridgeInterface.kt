/*
 * Exposes methods to JavaScript running in a WebView and forwards them to the activity and to the
 * shared WireGuardTunnel singleton. Connect and disconnect requests are posted to the activity's
 * UI thread. The getters return their values straight away on the calling thread.
 */
package com.prisavik.app.bridge

import android.webkit.JavascriptInterface
import com.prisavik.app.nativevpn.WireGuardTunnel
import com.prisavik.app.ui.MainActivity

class VpnBridgeInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun startConnect(serverId: Int) {
        // JavaScript bridge calls arrive on a non-UI thread, so the activity handler is posted to
        // the UI thread and this method returns before the handler runs.
        activity.runOnUiThread {
            activity.handleStartConnect(serverId)
        }
    }

    @JavascriptInterface
    fun startConnectConfig(configJson: String) {
        activity.runOnUiThread {
            activity.handleStartConnectConfig(configJson)
        }
    }

    @JavascriptInterface
    fun startDisconnect() {
        activity.runOnUiThread {
            activity.handleStartDisconnect()
        }
    }

    @JavascriptInterface
    fun getDeviceUuid(): String {
        return activity.deviceUuid
    }

    @JavascriptInterface
    fun getClientPublicKey(): String {
        return activity.keyStoreManager.getOrGenerateClientPublicKey()
    }

    @JavascriptInterface
    fun getConnectionStats(): String {
        val tunnel = WireGuardTunnel.get(activity)
        val stats = tunnel.getTransferStats()
        
        // Builds the JSON by hand. For example, rx 10, tx 5 and id abc give
        // {"rx_bytes":10,"tx_bytes":5,"connection_id":"abc"}.
        return "{\"rx_bytes\":${stats.rxBytes},\"tx_bytes\":${stats.txBytes},\"connection_id\":\"${tunnel.currentConnectionId}\"}"
    }

    @JavascriptInterface
    fun isNativeApp(): Boolean {
        return true
    }
}
