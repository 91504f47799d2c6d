package com.prisavik.app.security

import android.content.Context
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

/**
 * Keeps the client's WireGuard private key on the device, in the app's private preferences.
 * Keys are handed out as base64.
 */
class KeyStoreManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "prisavik_keys"
        private const val KEY_PRIVATE = "wg_private_key"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getPrivateKey(): String? = prefs.getString(KEY_PRIVATE, null)

    /**
     * Makes the key pair the first time a public key is asked for; later calls derive the public
     * key from the kept private key.
     */
    fun getOrGenerateClientPublicKey(): String {
        val keyPair = getPrivateKey()?.let { KeyPair(Key.fromBase64(it)) }
            ?: KeyPair().also { prefs.edit().putString(KEY_PRIVATE, it.privateKey.toBase64()).apply() }
        return keyPair.publicKey.toBase64()
    }
}
