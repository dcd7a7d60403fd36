/*
 * Gathers the device facts the SDK checks: NFC reader state, signs of root access, an emulator
 * build and how much heap is left. Every check reads the platform, the file system or the package
 * manager at call time. Nothing is cached, so each call reflects the device at that moment.
 */
package com.jaltezo.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import java.io.File

/**
 * State of the device's NFC reader, which a document chip read needs.
 */
enum class NFC_STATUS {
    AVAILABLE,
    NOT_AVAILABLE,
    DISABLED
}

/**
 * Facts about the device the SDK runs on, for its screens and its metrics.
 */
object JalteZoSDKDeviceUtils {
    // Under this share of the heap left free, the capture screens fall back to manual capture
    private const val LOW_MEMORY_FREE_RATIO = 0.2

    /**
     * Either list needs only one match. One existing file or one installed package is enough to
     * count the device as rooted.
     */
    private val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk")
    private val rootPackages = listOf("com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser")

    /**
     * NOT_AVAILABLE without an NFC reader, DISABLED while the user has it turned off.
     */
    fun checkNFCStatus(context: Context): NFC_STATUS {
        // A null adapter means there is no reader at all, so the enabled check runs only when a
        // reader exists.
        val adapter = NfcAdapter.getDefaultAdapter(context) ?: return NFC_STATUS.NOT_AVAILABLE
        return if (adapter.isEnabled) NFC_STATUS.AVAILABLE else NFC_STATUS.DISABLED
    }

    /**
     * True for a build signed with test keys, an su binary on the usual paths or a root manager app.
     */
    fun isDeviceRooted(context: Context): Boolean =
        Build.TAGS?.contains("test-keys") == true ||
            suPaths.any { File(it).exists() } ||
            rootPackages.any {
                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, and the catch turns that into false.
                    context.packageManager.getPackageInfo(it, 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            }

    /**
     * True when the build properties name an emulator image.
     */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator")

    /**
     * True when less than a fifth of the app's heap is left, too little for full-size camera frames.
     */
    fun isLowOnMemory(): Boolean {
        val runtime = Runtime.getRuntime()
        // Headroom is the heap ceiling minus what is in use. Example: max 256 MB, total 200 MB and
        // free 20 MB leave 256 - 180 = 76 MB, which is above the 51.2 MB threshold, so the device
        // is not low.
        val free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        return free < runtime.maxMemory() * LOW_MEMORY_FREE_RATIO
    }
}
