/*
 * Runs one WireGuard tunnel through the library's GoBackend and keeps its connection state where
 * other classes can read it. connect builds an interface and a single peer from the server details
 * and asks the backend to bring the tunnel up. It then records the assigned IP and connection id.
 * disconnect takes the tunnel down and clears that state. getTransferStats reads byte counters
 * only while the tunnel is marked connected. The state fields are volatile because the IO
 * dispatcher, the backend's callback and outside callers all touch them.
 */
package com.prisavik.app.nativevpn

import android.content.Context
import android.util.Log
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WireGuardTunnel(private val context: Context) {

    companion object {
        private const val TAG = "WireGuardTunnel"
        
        @Volatile
        var instance: WireGuardTunnel? = null
            private set

        /**
         * Double-checked locking gives one instance per process. It keeps the application context,
         * so the caller's activity is not retained.
         */
        fun get(context: Context): WireGuardTunnel {
            return instance ?: synchronized(this) {
                instance ?: WireGuardTunnel(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Created lazily on the first connect and reused by every later call.
     */
    private var backend: GoBackend? = null
    private var activeTunnel: Tunnel? = null
    
    @Volatile
    var isConnected = false
        private set
        
    @Volatile
    var currentIp: String = ""
        private set

    @Volatile
    var currentConnectionId: String = ""
        private set

    data class TransferStats(val rxBytes: Long, val txBytes: Long)

    suspend fun connect(
        privateKey: String,
        assignedIp: String,
        serverPubKey: String,
        serverEndpoint: String, // "ip:port"
        dnsServers: List<String>,
        connectionId: String
    ): Boolean = withContext(Dispatchers.IO) {
        Log.i(TAG, "Starting WireGuard tunnel connection to $serverEndpoint (IP: $assignedIp)...")
        try {
            // Ensure backend is initialized
            if (backend == null) {
                backend = GoBackend(context)
            }

            // Parse and format IP
            val cleanAssignedIp = assignedIp.replace("/32", "")

            // Split IP and Port from serverEndpoint
            val parts = serverEndpoint.split(":")
            val ip = parts[0]
            // A non-numeric port throws NumberFormatException, which the catch below turns into a
            // false return.
            val port = (if (parts.size > 1) parts[1] else "51820").toInt()

            // Construct cryptographic Interface
            val interfaceBuilder = Interface.Builder()
                .setKeyPair(KeyPair(Key.fromBase64(privateKey)))
                .addAddress(InetNetwork.parse("$cleanAssignedIp/32"))
                .setMtu(1420)
                
            // Set DNS servers
            dnsServers.forEach { dns ->
                try {
                    // getByName may do a lookup for a hostname. If one entry fails, it is logged
                    // and skipped, and the remaining DNS servers are still added.
                    interfaceBuilder.addDnsServer(InetAddress.getByName(dns))
                } catch (e: Exception) {
                    Log.w(TAG, "Could not resolve DNS $dns: ${e.message}")
                }
            }
            val interfaceConfig = interfaceBuilder.build()

            // Construct cryptographic Peer
            val peerConfig = Peer.Builder()
                .setPublicKey(Key.fromBase64(serverPubKey))
                .parseEndpoint("$ip:$port")
                .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
                .setPersistentKeepalive(25)
                .build()

            // Build Config
            val config = Config.Builder()
                .setInterface(interfaceConfig)
                .addPeer(peerConfig)
                .build()

            // Start Backend Tunnel
            activeTunnel = object : Tunnel {
                override fun getName(): String = "prisavik"
                override fun onStateChange(newState: Tunnel.State) {
                    Log.i(TAG, "WireGuard tunnel state changed: $newState")
                    isConnected = (newState == Tunnel.State.UP)
                }
            }

            // If the backend is null, resultState is null and the result is false. The IP and
            // connection id are recorded whatever the result.
            val resultState = backend?.setState(activeTunnel!!, Tunnel.State.UP, config)
            isConnected = (resultState == Tunnel.State.UP)
            currentIp = cleanAssignedIp
            currentConnectionId = connectionId
            Log.i(TAG, "WireGuard GoBackend setState result: $resultState (isConnected=$isConnected)")

            return@withContext isConnected
        } catch (e: Exception) {
            Log.e(TAG, "Failed to connect WireGuard tunnel", e)
            isConnected = false
            currentIp = ""
            currentConnectionId = ""
            false
        }
    }

    suspend fun disconnect(): Unit = withContext(Dispatchers.IO) {
        Log.i(TAG, "Disconnecting WireGuard tunnel...")
        try {
            // With no active tunnel, nothing is sent to the backend. The finally block clears
            // state even if setState throws.
            activeTunnel?.let { backend?.setState(it, Tunnel.State.DOWN, null) }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping WireGuard backend", e)
        } finally {
            isConnected = false
            currentIp = ""
            currentConnectionId = ""
            activeTunnel = null
            Log.i(TAG, "WireGuard tunnel disconnected")
        }
    }

    /**
     * Returns zero counters when the tunnel is not connected, is missing, or the backend is
     * absent. It also returns zeros when reading fails or either counter is negative.
     */
    fun getTransferStats(): TransferStats {
        val tunnel = activeTunnel
        if (!isConnected || tunnel == null || backend == null) {
            return TransferStats(0, 0)
        }
        try {
            val statistics = backend?.getStatistics(tunnel)
            val rx = statistics?.totalRx() ?: 0L
            val tx = statistics?.totalTx() ?: 0L
            
            // Filter out negative/corrupted values
            return if (rx >= 0 && tx >= 0) {
                TransferStats(rx, tx)
            } else {
                TransferStats(0, 0)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error fetching statistics: ${e.message}")
            return TransferStats(0, 0)
        }
    }
}
