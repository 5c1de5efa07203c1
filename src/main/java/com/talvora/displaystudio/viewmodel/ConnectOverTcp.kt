/*
 * Opens a Wi-Fi TCP link to a discovered host and, on success, starts the streaming pipeline on
 * it. Metrics move to CONNECTING before the suspending connect, and a failure resets them to
 * DISCONNECTED, then restarts discovery after a pause. The USB check after the connect lets a
 * wired link take precedence over the new socket.
 */
package com.talvora.displaystudio.viewmodel

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.talvora.displaystudio.model.ChannelType
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.network.DiscoveredHost
import com.talvora.displaystudio.network.TcpStreamTransport
import com.talvora.displaystudio.util.AppLogger
import kotlinx.coroutines.delay

internal suspend fun DisplayViewModel.connectOverTcp(host: DiscoveredHost) {
    AppLogger.i("DisplayViewModel", "Initiating Wi-Fi TCP connection to ${host.name} (${host.hostAddress}:${host.port})...")
    // The host name and address are recorded before connecting and cleared again in the failure
    // branch.
    _metrics.value = _metrics.value.copy(
        connectionState = StreamConnectionState.CONNECTING,
        channelType = ChannelType.LAN_WIFI,
        connectedHostName = host.name,
        connectedHostAddress = host.hostAddress
    )

    try {
        val transportChannel = TcpStreamTransport.connect(host.hostAddress, host.port)
        // USB came up while the TCP connect was suspended; USB wins, so the new socket is closed
        // and nothing starts.
        if (isUsbActive) {
            AppLogger.w("DisplayViewModel", "USB attached during TCP connect handshake, aborting TCP")
            transportChannel.close()
            return
        }
        AppLogger.i("DisplayViewModel", "Wi-Fi TCP connection established to ${host.name}!")

        // Order: the simulation stops before the real pipeline starts, and the no-frame timer
        // restarts now. Audio starts before the demuxer begins reading the socket in the view
        // model's scope.
        stopMockSimulation()
        noFrameStartTimestampMs = SystemClock.elapsedRealtime()
        _isScreenSleeping.value = false
        _isPlaying.value = true
        audioPlayer.start()
        demuxer.start(viewModelScope, transportChannel)

        // Mic forwarding starts only when settings enable it and a context is held; with no
        // context it is skipped silently.
        if (_appSettings.value.isMicForwardingEnabled) {
            appContext?.let { micRecorder.start(it) }
        }
    } catch (e: Exception) {
        AppLogger.e("DisplayViewModel", "Failed to connect to ${host.name}: ${e.message}")
        _metrics.value = _metrics.value.copy(
            connectionState = StreamConnectionState.DISCONNECTED,
            channelType = ChannelType.NONE,
            connectedHostName = "",
            connectedHostAddress = ""
        )
        // After a failure, discovery restarts 1.5 s later (as the auto-reconnect waits), so another
        // host can be found and a saved manual host that cannot be reached is not dialled nonstop.
        delay(1500L)
        appContext?.let { startBonjourDiscovery(it) }
    }
}
