package com.lorvotix.mobile1c.core

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/** The device's stable code: shown on the activation screen and sent as the device id. */
object DeviceInfo {
    /** 16 hex digits from ANDROID_ID (stable per device, app signer and user), in groups of 4. */
    @SuppressLint("HardwareIds")
    fun deviceCode(context: Context): String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
        val hex = digest.take(8).joinToString("") { "%02X".format(it) }
        return hex.chunked(4).joinToString("-")
    }
}
