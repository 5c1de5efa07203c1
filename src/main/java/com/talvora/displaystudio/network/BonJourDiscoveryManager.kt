/*
 * Wraps NsdManager for one fixed service type. startDiscovery registers a single discovery
 * listener, and each found service is resolved with a listener of its own. Every resolved host
 * reaches the caller's DiscoveryListener as a DiscoveredHost. The discoveryListener field is the
 * only shared state, and both public methods and the start-failure callback lock the instance
 * before touching it.
 */
package com.talvora.displaystudio.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.talvora.displaystudio.util.AppLogger

/**
 * 局域网 NSD (Bonjour/mDNS) 发现：搜寻 `_hamzidisp._tcp` 服务，解析出 IP 与端口后交给 listener。
 */
class BonJourDiscoveryManager(
    context: Context,
    private val listener: DiscoveryListener
) {
    interface DiscoveryListener {
        fun onHostFound(host: DiscoveredHost)
        fun onHostLost(hostName: String)
        fun onDiscoveryStarted()
        fun onDiscoveryStopped()
        fun onError(message: String)
    }

    companion object {
        private const val TAG = "BonJourDiscovery"
        const val SERVICE_TYPE = "_hamzidisp._tcp"
    }

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    @Synchronized
    fun startDiscovery() {
        // A second start while a listener is held returns at once, without registering anything or
        // calling back.
        if (discoveryListener != null) return
        val dl = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                listener.onDiscoveryStarted()
            }

            @Suppress("DEPRECATION")
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                AppLogger.d(TAG, "Service found: ${serviceInfo.serviceName}, resolving")
                // A new ResolveListener is made for every service, since NsdManager refuses a
                // listener object that is still in use, so services found together resolve
                // independently.
                nsdManager.resolveService(serviceInfo, ResolveListener())
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // Only the name is reported, so the caller has to match it against the names of
                // the hosts it was given.
                listener.onHostLost(serviceInfo.serviceName)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                listener.onDiscoveryStopped()
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Cleared under the same lock so that a later startDiscovery can try again.
                synchronized(this@BonJourDiscoveryManager) { discoveryListener = null }
                listener.onError("Start discovery failed: $errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                listener.onError("Stop discovery failed: $errorCode")
            }
        }
        // Held before the call so stopDiscovery can unregister it. If the call throws, the field
        // is cleared again and the next start retries.
        discoveryListener = dl
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, dl)
        } catch (e: Exception) {
            discoveryListener = null
            listener.onError("Discovery error: ${e.message}")
        }
    }

    @Synchronized
    fun stopDiscovery() {
        val dl = discoveryListener ?: return
        // Cleared before stopping, so even when stopServiceDiscovery throws or reports failure,
        // the next start registers afresh.
        discoveryListener = null
        try {
            nsdManager.stopServiceDiscovery(dl)
        } catch (e: Exception) {
            AppLogger.w(TAG, "stopServiceDiscovery: ${e.message}")
        }
    }

    private inner class ResolveListener : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            listener.onError("Resolve ${serviceInfo.serviceName} failed: $errorCode")
        }

        @Suppress("DEPRECATION")
        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            // A service with no resolved host address is dropped silently, with no onError call.
            val address = serviceInfo.host?.hostAddress ?: return
            listener.onHostFound(
                DiscoveredHost(
                    name = serviceInfo.serviceName,
                    serviceType = serviceInfo.serviceType,
                    hostAddress = address,
                    port = serviceInfo.port
                )
            )
        }
    }
}
