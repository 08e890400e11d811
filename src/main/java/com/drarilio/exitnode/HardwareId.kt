package com.drarilio.exitnode

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Resolves the device's hardware identifier for pairing.
 *
 * On Android ≤ 9 with READ_PHONE_STATE granted we export the IMEI (or the
 * device ID when no IMEI is reported). Otherwise we fall back to ANDROID_ID.
 */
object HardwareId {

    data class Id(val value: String, val type: String)

    fun imeiReadable(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P

    fun hasPhonePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    /** Returns the hardware identifier, preferring IMEI when readable. */
    fun read(context: Context): Id {
        // Both checks are required; either failing skips straight to ANDROID_ID rather than
        // attempting the telephony read.
        if (imeiReadable() && hasPhonePermission(context)) {
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                @Suppress("DEPRECATION")
                val imei = tm?.imei ?: tm?.deviceId
                // Blank identifiers are never exported as "imei"; they fall through to ANDROID_ID.
                if (!imei.isNullOrBlank()) return Id(imei, "imei")
            } catch (_: Throwable) {
                // Fall through to ANDROID_ID
            }
        }
        @Suppress("HardwareIds")
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        return Id(androidId, "android_id")
    }
}
