package com.prisavik.app.security

import android.content.Context
import java.util.UUID

/**
 * A random UUID made once for this device and kept in the app's private preferences.
 */
object DeviceIdentity {

    private const val PREFS_NAME = "prisavik_device"
    private const val KEY_UUID = "device_uuid"

    fun getDeviceUuid(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_UUID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_UUID, it).apply() }
    }
}
