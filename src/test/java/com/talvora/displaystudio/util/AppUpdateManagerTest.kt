package com.talvora.displaystudio.util

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.http.VendorServerStandIn

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val apk = File.createTempFile("release", ".apk").apply { writeBytes(Random.nextBytes(100_000)) }
    private lateinit var server: VendorServerStandIn

    @Before
    fun setUp() {
        assertFalse(BuildExpiryManager.checkIsExpired(context))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("displaystudio.update.manifestUrl")
    }

    private fun check(transport: Int): UpdateCheckStatus {
        server.start()
        System.setProperty("displaystudio.update.manifestUrl", server.manifestUrl)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        AppUpdateManager.checkForUpdates(context)
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val status = AppUpdateManager.status.value
            if (status !is UpdateCheckStatus.Checking && status !is UpdateCheckStatus.Downloading) return status
            Thread.sleep(20)
        }
        return AppUpdateManager.status.value
    }

    @Test
    fun newerVersionOnWifiIsDownloadedVerifiedAndInstalledThroughFileProvider() {
        server = VendorServerStandIn(apk, "1.4.0", 81)
        val ready = check(NetworkCapabilities.TRANSPORT_WIFI) as UpdateCheckStatus.ReadyToInstall
        assertEquals("1.4.0", ready.manifest.latestVersion)
        assertTrue(ready.apkFile.readBytes().contentEquals(apk.readBytes()))

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        AppUpdateManager.installApk(context, ready.apkFile)
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.talvora.displaystudio.fileprovider", intent.data!!.authority)
    }

    @Test
    fun downloadWithWrongChecksumIsRefused() {
        server = VendorServerStandIn(apk, "1.4.1", 81)
        apk.writeBytes(Random.nextBytes(100_000)) // the served file no longer matches the manifest
        val status = check(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(UpdateCheckStatus.Error("Checksum verification failed"), status)
        assertTrue(File(context.externalCacheDir ?: context.cacheDir, "apk_updates").list()!!.isEmpty())
    }

    @Test
    fun newerVersionOffWifiPromptsInsteadOfDownloading() {
        server = VendorServerStandIn(apk, "1.4.2", 81)
        val status = check(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertTrue(status is UpdateCheckStatus.HasUpdate)
        assertTrue(AppUpdateManager.showUpdatePrompt.value)
    }
}
