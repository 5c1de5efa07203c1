package com.talvora.displaystudio.viewmodel

import android.Manifest
import android.content.Context
import android.graphics.SurfaceTexture
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.Surface
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.talvora.displaystudio.model.AppSettings
import com.talvora.displaystudio.model.ChannelType
import com.talvora.displaystudio.model.CodecFormat
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.ScreenSleepTimeout
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.network.DiscoveredHost
import com.talvora.displaystudio.util.SettingsStore
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.json.JSONObject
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
import stubs.pchost.PcHostStub

@RunWith(RobolectricTestRunner::class)
class DisplayViewModelTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = ViewModelStore()
    private lateinit var vm: DisplayViewModel
    private lateinit var dataFile: File
    private var host: PcHostStub? = null
    /**
     * Backed by a SurfaceTexture. It is given to the view model in setUp and released in tearDown
     * after the store is cleared.
     */
    private val surface = Surface(SurfaceTexture(0))

    @Before
    fun setUp() {
        // The stand-in's data plus an older flat page.
        val data = JSONObject(File("stubs/pchost/pchost-data.json").readText())
        // Adds a wechat page in the flat shape, with controls and no layout.
        // pcListsBrowserAndUiaPagesLandInFlows requests it and expects the view model to map it
        // into state and a layout.
        data.getJSONArray("uiaPages")
            .put(JSONObject("""{"appId":"wechat","title":"File Transfer","controls":{"input":{"placeholder":"Say hi"}}}"""))
        // A temp copy, so the added page never reaches the shared data file.
        // disconnectResetsStateAndReconnects restarts a stub on this same copy.
        dataFile = File.createTempFile("pchost", ".json").apply { writeText(data.toString()); deleteOnExit() }
        // Port 0 takes a free port, which is read back from host.port.
        host = PcHostStub(dataFile, 0).start()
        vm = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[DisplayViewModel::class.java]
        vm.initSettings(ctx)
        vm.onJpegSurfaceAvailable(surface)
    }

    @After
    fun tearDown() {
        // Clearing the store calls onCleared on the view model.
        store.clear()
        host?.stop()
        surface.release()
    }

    /** Runs the main looper (ticker, UIA pages) in step with real time until [cond] holds. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // The real sleep gives the stub's threads and the socket I/O time to work, and idleFor
        // then moves the paused main looper the same 50 ms so posted and delayed tasks run. It
        // fails with the label after 15 seconds.
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun streaming() = vm.metrics.value.connectionState == StreamConnectionState.STREAMING

    private fun connect() {
        vm.connectToDiscoveredHost(DiscoveredHost("Stand-in PC", "_hamzidisp._tcp", "127.0.0.1", host!!.port))
        waitFor("streaming", ::streaming)
    }

    /**
     * Payloads of the control frames (type 20) the stub received. Byte 0 is the command and byte 1
     * is a parameter or the start of a text body.
     */
    private fun controls() = host!!.receivedOfType(20).map { it.payload }

    @Test
    fun discoveredHostIsConnectedAndStreamsWithMetricsFromFrames() {
        // Discovery registers a listener for _hamzidisp._tcp with the shadow NsdManager. The test
        // then plays the system's part: it reports the service found and, once host and port are
        // set, resolved.
        vm.checkAndStartNetworkDiscovery(ctx, isUsbAttached = false)
        val nsd = shadowOf(ctx.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val service = NsdServiceInfo("Stand-in PC", "_hamzidisp._tcp")
        nsd.getDiscoveryListeners("_hamzidisp._tcp")!!.single().onServiceFound(service)
        service.host = InetAddress.getLoopbackAddress()
        service.port = host!!.port
        @Suppress("DEPRECATION")
        nsd.getResolveListeners(service)!!.single().onServiceResolved(service)

        assertEquals(listOf("Stand-in PC"), vm.discoveredHosts.value.map { it.name })
        waitFor("streaming with decoded frames") { streaming() && vm.metrics.value.totalFramesDecoded > 0 }
        val m = vm.metrics.value
        assertEquals(CodecFormat.JPEG, m.codecFormat)
        assertEquals(ChannelType.LAN_WIFI, m.channelType)
        assertEquals("127.0.0.1", m.connectedHostAddress)
        assertTrue(m.fps > 0f && m.bitrateMbps > 0f)
        // receivedOfType(11) counts handshake frames, so 1 means the app connected once.
        assertEquals(1, host!!.receivedOfType(11).size)
    }

    @Test
    fun manualHostFromSettingsIsConnectedWithoutDiscovery() {
        // initSettings runs again after the save so the view model picks up the manual host. No
        // NSD callback is given, so only the manual address can lead to streaming.
        SettingsStore.saveSettings(ctx, AppSettings(manualHostIp = "127.0.0.1", manualHostPort = host!!.port))
        vm.initSettings(ctx)
        vm.checkAndStartNetworkDiscovery(ctx, isUsbAttached = false)
        waitFor("streaming", ::streaming)
        assertEquals("127.0.0.1", vm.metrics.value.connectedHostName)
    }

    @Test
    fun controlsSendTheirFrames() {
        connect()
        waitFor("targets and apps") { vm.windowTargets.value.isNotEmpty() && vm.allDesktopApps.value.isNotEmpty() }
        vm.togglePlayPause()
        vm.togglePlayPause()
        vm.seekBackward()
        vm.seekForward()
        vm.setInputMode(ctx, InputInteractionMode.MOUSE)
        vm.selectControlTarget("win_65812")
        vm.launchDesktopApp(vm.allDesktopApps.value.first { it.id == "102" })
        // Waits for command 10, the last one sent, before reading the control list.
        waitFor("app launch frame") { controls().any { it[0].toInt() == 10 } }

        val cmds = controls().map { it[0].toInt() to it[1].toInt() }
        // Each pair is the command byte and the next byte. Two toggles give 2 then 1, the seeks
        // give 4 and 5 each with 5, and MOUSE gives 6 with 1. containsAll ignores order and extra
        // frames such as list requests.
        assertTrue(cmds.toString(), cmds.containsAll(listOf(2 to 0, 1 to 0, 4 to 5, 5 to 5, 6 to 1)))
        val select = controls().first { it[0].toInt() == 7 }
        // Command 7 carries JSON after the command byte, and win_65812 must arrive as hwnd 65812.
        assertEquals(65812L, JSONObject(String(select, 1, select.size - 1)).getLong("hwnd"))
        // Command 10 carries the app id as text, so bytes 1 to 3 read "102".
        assertEquals("102", String(controls().first { it[0].toInt() == 10 }, 1, 3))
        // The stand-in applies the launch and the selection and reports them back.
        waitFor("new stream source") { vm.streamSource.value == "Apple Music" && vm.selectedTargetId.value == "win_65812" }
    }

    @Test
    fun pcListsBrowserAndUiaPagesLandInFlows() {
        connect()
        // Icons come in a separate bundle frame after the app list, so the wait also requires a
        // non-null icon on every app.
        waitFor("lists, icons, browser and UIA page") {
            vm.allDesktopApps.value.size == 3 && vm.allDesktopApps.value.all { it.icon != null } &&
                vm.browserState.value.tabs.size == 2 && vm.currentUiaPage.value != null
        }
        assertEquals(listOf("display_0", "display_1"), vm.displayTargets.value.map { it.id })
        assertEquals("notepad.exe", vm.windowTargets.value.first().title)
        assertEquals(listOf("Apple Music"), vm.frequentDesktopApps.value.map { it.name })
        assertEquals(listOf("Editor"), vm.systemDesktopApps.value.map { it.name })
        assertTrue(vm.supportedUiaApps.value.single { it.id == "apple_music" }.isInstalledOnPc)
        assertEquals(1, vm.browserState.value.activeId)
        val page = vm.currentUiaPage.value!!
        assertEquals("apple_music", page.appId)
        assertEquals("Stand-in Song", page.state["trackTitle"])

        // The refresh action makes the stub resend the wechat page, which is the flat one added in
        // setUp.
        vm.sendUiaAction("refresh", "", appId = "wechat") // the older flat format
        waitFor("flat page") { vm.uiaPagesByApp.value["wechat"] != null }
        val flat = vm.uiaPagesByApp.value["wechat"]!!
        assertEquals("File Transfer", flat.state["title"])
        assertTrue(flat.layout != null)
    }

    /** Mic forwarding on a connection: clearing the view model frees the mic. */
    @Test
    fun clearedViewModelStopsTheMic() {
        // Granted before connecting so that setMicForwardingEnabled can start the recorder.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        connect()
        vm.setMicForwardingEnabled(ctx, true)
        // The recorder runs after enabling, and store.clear() must stop it through onCleared.
        assertTrue(vm.micRecorder.isRunning())
        store.clear()
        assertFalse(vm.micRecorder.isRunning())
    }

    @Test
    fun disconnectResetsStateAndReconnects() {
        connect()
        waitFor("targets") { vm.displayTargets.value.isNotEmpty() }
        // Keeps the port so the new stub listens where the app last connected. The reconnect wait
        // then needs the view model to retry without help.
        val port = host!!.port
        host!!.stop()
        // ChannelType NONE marks the reset after the host went away.
        waitFor("reset") { vm.metrics.value.channelType == ChannelType.NONE }
        assertEquals(StreamConnectionState.DISCONNECTED, vm.metrics.value.connectionState)
        assertTrue(vm.displayTargets.value.isEmpty() && vm.allDesktopApps.value.isEmpty())

        host = PcHostStub(dataFile, port).start()
        waitFor("reconnected", ::streaming)
        // This count covers only the new stub's frames, so it shows exactly one fresh handshake.
        assertEquals(1, host!!.receivedOfType(11).size)
    }

    @Test
    fun screenSleepsAfterTimeoutWithoutFramesAndAFrameWakesIt() {
        connect()
        // With a 30-second timeout and frames stopped, 29 s of looper time keep the screen awake
        // and 2 s more (31 s) put it to sleep. The idleFor calls move only the looper clock, with
        // no real waiting.
        vm.setSleepTimeout(ctx, ScreenSleepTimeout.SEC_30)
        vm.togglePlayPause() // the stand-in stops sending frames
        waitFor("pause sent") { controls().any { it[0].toInt() == 2 } }
        // Real time for frames already in flight to arrive, so none lands during the simulated 29
        // s.
        Thread.sleep(300) // frames already on the way arrive
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(!vm.isScreenSleeping.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(vm.isScreenSleeping.value)

        vm.togglePlayPause()
        // Play restarts frames from the stub, and a received frame must clear the sleep flag.
        waitFor("woken by a frame") { !vm.isScreenSleeping.value }
    }
}
