/*
 * Tests AppUpdateManager's check, download and install flow against local HTTP servers that serve
 * a manifest and a random 100 kB APK. check points the manager at the server through a system
 * property and fakes the network type. It then starts a check and polls status, idling the main
 * looper, until status leaves Checking and Downloading. The cases are a Wi-Fi download that ends
 * ready to install through a FileProvider intent, a refused checksum mismatch, a second check that
 * replaces a download in flight, and a cellular network that only raises the update prompt.
 */
package com.talvora.displaystudio.util

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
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
    /**
     * Random bytes give each test a fresh file whose SHA-256 the server can publish in its
     * manifest.
     */
    private val apk = File.createTempFile("release", ".apk").apply { writeBytes(Random.nextBytes(100_000)) }
    private lateinit var server: VendorServerStandIn

    @Before
    fun setUp() {
        assertFalse(BuildExpiryManager.checkIsExpired(context))
    }

    @After
    fun tearDown() {
        if (::server.isInitialized) server.stop()
        // The manifest URL override is a JVM-wide property, so it is cleared to keep it out of
        // other tests.
        System.clearProperty("displaystudio.update.manifestUrl")
    }

    /** The phone's network is of [transport]. */
    private fun onNetwork(transport: Int) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network then reports only the given transport, such as TRANSPORT_WIFI or
        // TRANSPORT_CELLULAR.
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun check(transport: Int): UpdateCheckStatus {
        server.start()
        System.setProperty("displaystudio.update.manifestUrl", server.manifestUrl)
        onNetwork(transport)
        AppUpdateManager.checkForUpdates(context)
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper runs any work posted to it before status is read.
            shadowOf(Looper.getMainLooper()).idle()
            val status = AppUpdateManager.status.value
            // Returns the first state other than Checking or Downloading, or whatever state holds
            // when the 15 seconds run out.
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
        // The intent's URI must use the app's FileProvider authority.
        assertEquals("com.talvora.displaystudio.fileprovider", intent.data!!.authority)
    }

    @Test
    fun downloadWithWrongChecksumIsRefused() {
        server = VendorServerStandIn(apk, "1.4.1", 81)
        apk.writeBytes(Random.nextBytes(100_000)) // the served file no longer matches the manifest
        val status = check(NetworkCapabilities.TRANSPORT_WIFI)
        // The error text is matched exactly, and the apk_updates cache folder must end up empty,
        // so the mismatched download is not kept.
        assertEquals(UpdateCheckStatus.Error("Checksum verification failed"), status)
        assertTrue(File(context.externalCacheDir ?: context.cacheDir, "apk_updates").list()!!.isEmpty())
    }

    /** A second check replaces a download in progress; the cancelled one neither finalizes nor spoils the new APK. */
    @Test
    fun downloadReplacedByASecondCheckLeavesTheNewApkReady() {
        // The manifest below publishes this digest as lowercase hex, so only a complete and
        // unchanged download passes verification.
        val bytes = apk.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // requests counts APK fetches; firstHeld pauses the first response halfway, and firstDone
        // signals that the first handler has exited.
        val requests = AtomicInteger()
        val firstHeld = CountDownLatch(1)
        val firstDone = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${slow.address.port}"
        slow.executor = Executors.newCachedThreadPool()
        slow.createContext("/manifest.json") { ex ->
            val body = """{"latest_version":"1.5.0","version_code":90,"download_url":"$base/app.apk","checksum_sha256":"$sha256","file_size":${bytes.size}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        slow.createContext("/app.apk") { ex -> // the first download stops halfway until released
            val first = requests.incrementAndGet() == 1
            ex.sendResponseHeaders(200, bytes.size.toLong())
            try {
                ex.responseBody.use { out ->
                    out.write(bytes, 0, bytes.size / 2)
                    out.flush()
                    if (first) firstHeld.await()
                    out.write(bytes, bytes.size / 2, bytes.size - bytes.size / 2)
                }
            } finally {
                // This runs in finally, so the wait below also ends when the write fails because
                // the client dropped the first connection.
                if (first) firstDone.countDown()
            }
        }
        slow.start()
        System.setProperty("displaystudio.update.manifestUrl", "$base/manifest.json")
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI)

        val deadline = System.currentTimeMillis() + 15_000
        AppUpdateManager.checkForUpdates(context)
        // Waits until the first download has begun, so the second check arrives while that
        // download is paused halfway.
        while (requests.get() < 1 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        AppUpdateManager.checkForUpdates(context)
        // The second download can finish on its own, because only the first request waits on
        // firstHeld.
        while (AppUpdateManager.status.value !is UpdateCheckStatus.ReadyToInstall && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The first transfer is released only after the new APK is ready; the sleep and looper
        // idle give the replaced job time to do anything late before status and file are checked.
        firstHeld.countDown()
        firstDone.await(15, TimeUnit.SECONDS)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        slow.stop(0)

        val ready = AppUpdateManager.status.value as UpdateCheckStatus.ReadyToInstall
        // Two requests means the replaced download was not fetched again.
        assertEquals(2, requests.get())
        assertTrue(ready.apkFile.readBytes().contentEquals(bytes))
    }

    @Test
    fun newerVersionOffWifiPromptsInsteadOfDownloading() {
        server = VendorServerStandIn(apk, "1.4.2", 81)
        // A newer version on cellular should stop at HasUpdate and raise the prompt flag instead
        // of downloading.
        val status = check(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertTrue(status is UpdateCheckStatus.HasUpdate)
        assertTrue(AppUpdateManager.showUpdatePrompt.value)
    }
}
