// Stand-in for the VPN device: a Robolectric shadow of the tunnel library's GoBackend, whose
// native wireguard-go and TUN interface cannot run on this JVM. It loads nothing, goes to the state
// it is asked for, and counts no traffic, since none passes through it.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class, isInAndroidSdk = false)
class ShadowGoBackend {

    @Implementation
    fun __constructor__(context: Context) {
    }

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        tunnel.onStateChange(state)
        return state
    }

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics = Statistics()
}
