package com.talvora.displaystudio.util

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings

import java.security.MessageDigest
import java.util.UUID

/**
 * Provides a hardware-bound device ID.
 * Primarily derived from the Widevine DRM deviceUniqueId, otherwise from hardware build traits combined with ANDROID_ID.
 */
object DeviceBindingManager {
    private const val TAG = "DeviceBindingManager"

    // Widevine DRM scheme UUID
    private val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)

    // In-memory cache of the computed ID
    @Volatile
    private var cachedDeviceId: String? = null

    /**
     * Calculates and caches a SHA-256 hardware ID based on DRM and hardware signatures.
     */
    fun getHardwareDeviceId(context: Context): String {
        // There is no lock, so concurrent first calls may each compute the ID and the last write
        // wins.
        cachedDeviceId?.let { return it }

        val drmDeviceId = getWidevineUniqueId()
        // The distinct "DRM_HW_" and "FALLBACK_HW_" prefixes keep an input from one path from ever
        // equalling an input from the other.
        val generatedId = if (!drmDeviceId.isNullOrEmpty()) {
            // Preferred path: SHA-256 of DRM hardware unique ID
            hashString("DRM_HW_$drmDeviceId")
        } else {
            // Fallback path: Combine ANDROID_ID and multiple hardware build traits
            val androidId = try {
                // A null or failed lookup becomes "", so the fallback still hashes the Build
                // fields alone.
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            } catch (e: Exception) {
                ""
            }
            val hwData = listOf(
                Build.BOARD,
                Build.BRAND,
                Build.DEVICE,
                Build.HARDWARE,
                Build.MANUFACTURER,
                Build.MODEL,
                androidId
            ).joinToString(separator = "_")
            
            hashString("FALLBACK_HW_$hwData")
        }
        
        cachedDeviceId = generatedId
        return generatedId
    }

    /**
     * Generates a short human-readable code (e.g. 45DE-9059-AEA7)
     * from the first 12 characters of the hardware ID hash.
     */
    fun getDisplayDeviceId(context: Context): String {
        val fullHash = getHardwareDeviceId(context).uppercase()
        // hashString always returns 64 hex chars, so this takes chars 0-11 in groups of four. For
        // example, "45de9059aea7..." gives "45DE-9059-AEA7".
        return if (fullHash.length >= 12) {
            val p1 = fullHash.substring(0, 4)
            val p2 = fullHash.substring(4, 8)
            val p3 = fullHash.substring(8, 12)
            "$p1-$p2-$p3"
        } else {
            fullHash
        }
    }

    /**
     * Reads the Widevine deviceUniqueId through MediaDrm and returns its bytes as hex,
     * or null if it cannot be retrieved.
     */
    private fun getWidevineUniqueId(): String? {
        var mediaDrm: MediaDrm? = null
        return try {
            mediaDrm = MediaDrm(WIDEVINE_UUID)
            val deviceUniqueIdBytes = mediaDrm.getPropertyByteArray("deviceUniqueId")
            // Two lowercase hex digits per byte, so 0x0A gives "0a" and a negative byte such as -1
            // gives "ff".
            deviceUniqueIdBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // Log a warning and let the caller use the fallback path
            AppLogger.w(TAG, "Failed to retrieve Widevine DRM hardware ID, enabling fallback mode: ${e.message}")
            null
        } finally {
            // Runs whether or not the property read threw, so the MediaDrm instance is released on
            // both paths.
            mediaDrm?.release()
        }
    }

    /**
     * Returns the SHA-256 digest of the input as lowercase hex.
     */
    private fun hashString(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // toByteArray() encodes as UTF-8, so the same input always hashes the same.
        val hashBytes = digest.digest(input.toByteArray())
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
