/*
 * Gives Robolectric tests of MainActivity a running app wired to local stubs, and a way to drive
 * it through Compose semantics. Before each test, the Compose frame dispatcher is pointed at the
 * new Choreographer, the PC-host stub starts from a data file the subclass may edit, and the phone
 * is put on Wi-Fi; start() then builds the activity. Time moves only through step(): it sleeps
 * real time, advances the paused main looper by the same 20 ms and lays out every Compose root.
 * Every wait, tap and typing helper runs on step(). SocketAccessoryUsb replaces a USB accessory
 * with a loopback socket to the same PC-host stub.
 */
package com.talvora.displaystudio

import android.Manifest
import android.content.Context
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.media.ImageReader
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.ViewModelProvider
import com.talvora.displaystudio.viewmodel.DisplayViewModel
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.nio.channels.SocketChannel
import java.net.InetAddress
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import stubs.http.VendorServerStandIn
import stubs.pchost.PcHostStub

/** The device's USB: the accessory's descriptor is one end of a socket whose other end the PC-host stand-in serves. */
@Implements(UsbManager::class)
class SocketAccessoryUsb : ShadowUsbManager() {
    /**
     * Returns the descriptor that plugIn built, so plugIn must run before the app opens the
     * accessory; otherwise the !! throws.
     */
    @Implementation
    public override fun openAccessory(accessory: UsbAccessory): ParcelFileDescriptor = pfd!!

    companion object {
        /**
         * Shared by every test in the JVM; each plugIn call overwrites it with a descriptor for
         * the newest socket.
         */
        var pfd: ParcelFileDescriptor? = null

        /** Plugs [pc] in as the accessory: a descriptor whose file is a socket channel (moved with Unsafe). */
        fun plugIn(pc: PcHostStub) {
            // Port 0 takes any free loopback port, and a backlog of 1 is enough because exactly
            // one connection is accepted before the server closes.
            val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            // Connecting before accept works because the backlog holds the pending connection;
            // accept then returns the other end of it.
            val appEnd = SocketChannel.open(server.localSocketAddress)
            val pcEnd = server.accept()
            server.close()
            // The stub serves its end of the socket, while the app reads and writes appEnd through
            // the descriptor built below.
            pc.serveStreams(pcEnd.getInputStream(), pcEnd.getOutputStream(), pcEnd)
            // Reflection reads the Unsafe singleton so that the private fd fields below can be
            // read and written.
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            // Reads the channel's own FileDescriptor object, the handle through which the socket
            // does its I/O.
            val socketFd = unsafe.getObject(appEnd, unsafe.objectFieldOffset(appEnd.javaClass.getDeclaredField("fd")))
            // The temporary file only gives Robolectric a ParcelFileDescriptor backed by a
            // RandomAccessFile; what the file holds is never used once its fd is replaced.
            val descriptor = ParcelFileDescriptor.open(File.createTempFile("accessory", null), ParcelFileDescriptor.MODE_READ_WRITE)
            val file = ReflectionHelpers.getField<RandomAccessFile>(Shadow.extract(descriptor), "file")
            // With the socket's fd placed in that RandomAccessFile, I/O on the descriptor the
            // shadow keeps goes to the socket and so to the stub.
            unsafe.putObject(file, unsafe.objectFieldOffset(RandomAccessFile::class.java.getDeclaredField("fd")), socketFd)
            pfd = descriptor
        }
    }
}

/**
 * Starts MainActivity as the app starts, with the stand-ins of stubs/ and the device's part done
 * through Robolectric's shadows (as start/AppStart.kt does): the phone is on Wi-Fi, the PC-host
 * stand-in listens on a free port, the vendor servers are the HTTP stand-in. Taps go through the
 * Compose semantics of every window (the activity and its dialogs).
 */
abstract class MainActivityTestSupport {
    companion object {
        /** One HTTP stand-in for all the tests of a JVM. */
        val vendor: VendorServerStandIn by lazy {
            // The update package is 64 KiB of bytes counting 0 to 255 over and over, in a
            // temporary file deleted when the JVM exits.
            val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(64 * 1024) { it.toByte() }); deleteOnExit() }
            // start() returns the server itself, so the lazy value is already running, and later
            // tests share it without restarting.
            VendorServerStandIn(apk, "1.4.0", 81).start()
        }
    }

    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var pc: PcHostStub
    protected lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller on every access, so it works only after start(); before that,
     * the lateinit controller throws.
     */
    protected val activity: MainActivity get() = controller.get()
    /**
     * Asks the activity's ViewModelProvider on every access, which returns the same instance while
     * the activity lives, so tests read the app's live state.
     */
    protected val vm: DisplayViewModel get() = ViewModelProvider(activity)[DisplayViewModel::class.java]
    /**
     * Captured when the test instance is created and restored in stopAll, so a handler the app
     * installs does not outlive the test.
     */
    private val previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * SurfaceViews that have already received a surface; createSurfaces checks it so each view's
     * callbacks fire only once.
     */
    private val fedSurfaces = mutableSetOf<SurfaceView>()
    /**
     * ImageReaders whose surfaces were handed to the app, kept so that stopAll can close them.
     */
    private val readers = mutableListOf<ImageReader>()

    /** The stand-in's data file; a test may change the PC's data before the start. */
    protected open fun pcData(data: JSONObject) {}

    /**
     * Compose keeps the main thread's Choreographer in a static dispatcher; Robolectric makes a new
     * one for each test, so later tests would never get a frame. Points it at this test's one.
     */
    @Before
    fun freshComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
        // Both pending flags are cleared as well, so the dispatcher schedules on the new
        // Choreographer as though no dispatch were outstanding.
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        // Frames follow the clock. Unpaused, each frame moves the clock on by itself, so while an
        // endless animation (a loading spinner) runs, one idle runs the app's timers out.
        ShadowChoreographer.setPaused(true)
    }

    @Before
    fun startStandIns() {
        // The vendor server is shared across tests, so reports left by earlier tests are cleared
        // and each test sees only its own.
        vendor.telemetryReports.clear()
        // These properties send the app's update, telemetry and feedback requests to the shared
        // server; they are set before start() creates the activity.
        System.setProperty("displaystudio.update.manifestUrl", vendor.manifestUrl)
        System.setProperty("displaystudio.telemetry.endpoint", vendor.telemetryUrl)
        System.setProperty("displaystudio.feedback.baseUrl", vendor.baseUrl)
        // The data is read fresh for each test and passed through the pcData hook, so one
        // subclass's edits never reach another class's tests.
        val data = JSONObject(File("stubs/pchost/pchost-data.json").readText()).also(::pcData)
        val file = File.createTempFile("pchost", ".json").apply { writeText(data.toString()); deleteOnExit() }
        // Port 0 lets the stub pick a free port, which the helpers read back as pc.port.
        pc = PcHostStub(file, 0).start()
        // The phone is on Wi-Fi, as when it streams over the LAN.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Gives the current active network the Wi-Fi transport, so connectivity checks in the app
        // see Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // Granted in advance so that mic forwarding finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The package-install check answers yes, so it does not block an update install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun stopAll() {
        // The controller exists only if start() ran; the activity is torn down before the stub
        // stops and the readers close.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Runs whatever the teardown posted to the main looper before the stub and the readers go
        // away.
        shadowOf(Looper.getMainLooper()).idle()
        pc.stop()
        readers.forEach { it.close() }
        Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler)
    }

    /** Starts MainActivity (with [intent] as the launch intent, if given). */
    protected fun start(intent: android.content.Intent? = null): MainActivity {
        // setup() takes the activity through create, start, resume and visible; run(300) then lets
        // its first work run, about 15 steps of 20 ms.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        run(300)
        return activity
    }

    /** The device's part: NSD finds the PC-host stand-in (or a PC on [port]) and resolves it to 127.0.0.1. */
    protected fun nsdFindsThePc(port: Int = pc.port) {
        // The NSD manager's shadow records the listeners the app registered, so this helper can
        // call them as the platform would.
        val nsd = shadowOf(activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val service = NsdServiceInfo("Stand-in PC", "_hamzidisp._tcp")
        // Every discovery listener for the service type hears that the service was found; the !!
        // fails the test if the app never started discovery for this type.
        nsd.getDiscoveryListeners("_hamzidisp._tcp")!!.forEach { it.onServiceFound(service) }
        // Host and port are set only after the found callback, matching a found service that has
        // no address until it is resolved.
        service.host = InetAddress.getByName("127.0.0.1")
        service.port = port
        // Resolve listeners exist only if the app asked to resolve this service; when there are
        // none, ?. skips resolution without failing.
        @Suppress("DEPRECATION")
        nsd.getResolveListeners(service)?.forEach { it.onServiceResolved(service) }
    }

    /** Connects over Wi-Fi and waits until the video is decoded and shown. */
    protected fun streamOverWifi() {
        nsdFindsThePc()
        // createSurfaces runs on every check because the video SurfaceView may appear only after
        // the connection; views already fed are skipped.
        waitFor("decoded video") { createSurfaces(); vm.metrics.value.totalFramesDecoded > 0 }
    }

    /**
     * The device's part: the window system creates the video surfaces (Robolectric's SurfaceView
     * never does), so each SurfaceView's callbacks get a real Surface once.
     */
    protected fun createSurfaces() {
        val views = mutableListOf<SurfaceView>()
        fun walk(v: View) {
            if (v is SurfaceView) views += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        // fedSurfaces.add returns false for a view that was already fed, so the filter keeps only
        // new views and repeated calls give no second surfaceCreated.
        for (view in views.filter { fedSurfaces.add(it) }) {
            val fake = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
            // With native graphics an ImageReader's surface is a valid one (a SurfaceTexture's is not).
            val reader = ImageReader.newInstance(640, 360, PixelFormat.RGBA_8888, 2).also { readers += it }
            // The holder reports a 640×360 frame, the same size as the reader.
            val holder = SurfaceBackedHolder(fake, reader.surface)
            // The callbacks are copied before iterating, so a callback that adds or removes
            // callbacks does not disturb the loop.
            fake.callbacks.toList().forEach { it.surfaceCreated(holder) }
        }
    }

    /** The widest SurfaceView: the one that shows the video. */
    protected fun videoView(): SurfaceView {
        val views = mutableListOf<SurfaceView>()
        fun walk(v: View) {
            if (v is SurfaceView) views += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        // Width decides, so the full-width video view wins over any smaller surface; maxBy throws
        // if no SurfaceView exists yet.
        return views.maxBy { it.width }
    }

    /** One finger's [action] on the video at ([x], [y]) in fractions of its size. */
    protected fun touch(action: Int, x: Float, y: Float) {
        // Down time and event time are both now; each call sends one event, so a gesture is built
        // from several calls.
        val now = SystemClock.uptimeMillis()
        val view = videoView()
        // Fractions scale by the view's size: x = 0.5 on a view 1000 px wide lands at 500 px.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.width, y * view.height, 0))
        // The 50 ms run lets the app handle the event and send its frame before the next call.
        run(50)
    }

    /**
     * Delegates every holder method to Robolectric's fake holder and overrides only those that
     * must reflect the reader's surface.
     */
    private class SurfaceBackedHolder(private val fake: ShadowSurfaceView.FakeSurfaceHolder, private val surface: Surface) : SurfaceHolder by fake {
        override fun getSurface(): Surface = surface
        override fun getSurfaceFrame() = android.graphics.Rect(0, 0, 640, 360)
        /**
         * Returns null so that nothing draws on the surface through a canvas.
         */
        override fun lockCanvas(): Canvas? = null
    }

    /** Lets the app run for [ms] of real time, the main looper in step. */
    protected fun run(ms: Long) {
        // Real time bounds the loop, and each step advances the looper too, so run(100) gives
        // about five steps, or fewer when steps run slow.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun step() {
        // The sleep gives threads other than the main one real time to make progress between
        // looper turns.
        Thread.sleep(20)
        // Compose's global snapshot observer posts its apply notice to the main looper once per
        // process; Robolectric drops queued messages between tests, which would leave later tests
        // without recomposition. The frame loop of a device sends it; here each step does.
        Snapshot.sendApplyNotifications()
        // With the Choreographer paused, looper time advances only here, 20 ms per step, and that
        // delivers the frames and timers now due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Compose lays out changed content when the window draws, which Robolectric never does.
        if (::controller.isInitialized) composeRoots().forEach { it.measureAndLayoutForTest() }
    }

    /** Runs the app until [cond] holds (generous: the machine is shared). */
    protected fun waitFor(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        // The deadline is measured in real time, not looper time; cond is checked before every
        // step, so a condition that is already true returns at once.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) {
                // The failure message lists the texts of every node that shows any, so it shows
                // what was on screen instead.
                throw AssertionError("timed out waiting for $what; on screen: " + allNodes().map { it.texts() }.filter { it.isNotEmpty() })
            }
            step()
        }
    }

    // ── Compose semantics of every window ──

    private fun composeRoots(): List<ViewRootForTest> {
        // The activity's window plus the window of every shown dialog, so nodes inside dialogs are
        // found and tapped too.
        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        // The search stops at a ViewRootForTest and does not descend into it, since that root's
        // semantics tree already covers its contents.
        fun find(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        return windows.flatMap(::find)
    }

    protected fun allNodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        // Each parent comes before its children, depth first, window by window; this order decides
        // which node first and firstOrNull pick.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        composeRoots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    /**
     * Joins the text, the content descriptions and any editable text, so a label may match any of
     * them.
     */
    protected fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    protected fun SemanticsNode.clickable() = config.getOrNull(SemanticsActions.OnClick) != null

    /** Nodes showing exactly [label] (or containing it, with [partial]). */
    protected fun nodes(label: String, partial: Boolean = false) =
        allNodes().filter { n -> n.texts().any { if (partial) it.contains(label) else it == label } }

    protected fun shows(label: String, partial: Boolean = false) = nodes(label, partial).isNotEmpty()

    /**
     * Waits until a node with that label appears and returns the first one, failing after
     * waitFor's timeout.
     */
    protected fun node(label: String, partial: Boolean = false): SemanticsNode = waitNode(label, partial) { true }

    private fun waitNode(label: String, partial: Boolean = false, filter: (SemanticsNode) -> Boolean): SemanticsNode {
        // found is set inside the condition, so when waitFor returns it holds the node that made
        // the condition true.
        var found: SemanticsNode? = null
        waitFor("'$label' on screen") { found = nodes(label, partial).firstOrNull(filter); found != null }
        return found!!
    }

    /** Taps the node showing [label], as a finger would. */
    protected fun click(label: String) = tap(waitNode(label) { it.clickable() })

    /**
     * Calls the node's click action directly instead of touching it; the !! fails for a node whose
     * OnClick has no action.
     */
    protected fun tap(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        run(100)
    }

    /** Where [this] node is laid out in its window (not clipped by scrolling parents). */
    protected fun SemanticsNode.area() = Rect(positionInRoot, size.toSize())

    /** The node showing [label] once it is laid out. */
    private fun placed(label: String): Rect {
        // A node can exist before layout with zero width, so the wait lasts until its width is
        // positive.
        var area = Rect.Zero
        waitFor("'$label' laid out") { area = nodes(label).firstOrNull()?.area() ?: Rect.Zero; area.width > 0f }
        return area
    }

    /** The clickable nodes in the same row as [label], left to right. */
    protected fun rowOf(label: String): List<SemanticsNode> {
        val anchor = placed(label)
        // A node is in the row when its centre's y lies within the anchor's span. With the anchor
        // from 100 to 148, a node centred at 124 counts and one at 160 does not. The anchor itself
        // counts if it is clickable.
        return allNodes().filter { it.clickable() && it.area().center.y in anchor.top..anchor.bottom }
            .sortedBy { it.area().left }
    }

    /** Taps the switch of the settings row titled [title]. */
    protected fun toggleSwitchOf(title: String) {
        val anchor = placed(title)
        // Toggleable nodes to the right of the title's left edge are the candidates; the one whose
        // centre is vertically nearest the title's wins. minBy throws if there are no candidates.
        val switch = allNodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null && it.area().left > anchor.left }
            .minBy { kotlin.math.abs(it.area().center.y - anchor.center.y) }
        tap(switch)
    }

    /** Types [text] into the text field showing [label] (its placeholder, label or content). */
    protected fun type(label: String, text: String) {
        // Does not wait: the field must already be on screen, and first throws if no field
        // matches.
        val field = allNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            .first { f -> f.texts().any { it.contains(label) } || f.children.any { c -> c.texts().any { it.contains(label) } } }
        // Sets the whole text at once and replaces any content, rather than typing key by key.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        run(100)
    }

    /**
     * The payloads of every type-20 message the stub has received, in arrival order; the tests
     * read their first byte as the command.
     */
    protected fun controls() = pc.receivedOfType(20).map { it.payload }
}
