/*
 * Drives BonJourDiscoveryManager through Robolectric's shadow NsdManager. After startDiscovery,
 * the test does the system's part: it calls the registered discovery listener with a found
 * service, then the resolve listener the manager registered for that service. It checks that
 * onHostFound gets the resolved name, address and port.
 */
package com.talvora.displaystudio.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BonJourDiscoveryManagerTest {
    @Test
    fun resolvedServiceReachesOnHostFound() {
        val context = RuntimeEnvironment.getApplication()
        val found = mutableListOf<DiscoveredHost>()
        val manager = BonJourDiscoveryManager(context, object : BonJourDiscoveryManager.DiscoveryListener {
            override fun onHostFound(host: DiscoveredHost) { found += host }
            override fun onHostLost(hostName: String) {}
            override fun onDiscoveryStarted() {}
            override fun onDiscoveryStopped() {}
            override fun onError(message: String) {}
        })
        manager.startDiscovery()

        val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val service = NsdServiceInfo("Studio-PC", "_hamzidisp._tcp")
        // Exactly one discovery listener must be registered for the service type, which holds only
        // if startDiscovery already ran.
        nsd.getDiscoveryListeners("_hamzidisp._tcp")!!.single().onServiceFound(service)
        // Host and port are set only now, as a resolve result would carry them; the found callback
        // sees just the name and type.
        service.host = InetAddress.getByName("127.0.0.1")
        service.port = 24060
        @Suppress("DEPRECATION")
        nsd.getResolveListeners(service)!!.single().onServiceResolved(service)

        // A single host is expected, which shows the manager reports on resolve and not on the
        // bare found event.
        assertEquals(listOf("Studio-PC" to "127.0.0.1:24060"), found.map { it.name to "${it.hostAddress}:${it.port}" })
    }
}
