// The start: runs MainActivity under Robolectric (the Android host) with the stand-ins from stubs/:
// the PC host on 127.0.0.1, found through the NSD answer that this file gives as the device would,
// the native-decoder stand-in, and the vendor's HTTP servers. It writes a PNG of each tab and the
// app's log under target/start/. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.media.ImageReader
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.talvora.displaystudio.MainActivity
import com.talvora.displaystudio.util.AppLogger
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.http.VendorServerStandIn
import stubs.pchost.PcHostStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    /**
     * Output folder for the screenshots and logs, created when the class is instantiated.
     */
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        // The port comes from the pchost.port system property, or 24060 when it is unset.
        val pc = PcHostStub(File("stubs/pchost/pchost-data.json"), Integer.getInteger("pchost.port", 24060)).start()
        // A 64 KB file of bytes counting 0 to 255 over and over, served as the update APK. The
        // manifest advertises version 1.4.0, code 81.
        val apk = File(out, "update.apk").apply { writeBytes(ByteArray(64 * 1024) { it.toByte() }) }
        val vendor = VendorServerStandIn(apk, "1.4.0", 81).start()
        // Set before the activity is built, so they are in place when the app starts.
        System.setProperty("displaystudio.update.manifestUrl", vendor.manifestUrl)
        System.setProperty("displaystudio.telemetry.endpoint", vendor.telemetryUrl)
        System.setProperty("displaystudio.feedback.baseUrl", vendor.baseUrl)

        // The device's part: the phone is on Wi-Fi, as when it streams over the LAN.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network a Wi-Fi transport in the shadow ConnectivityManager.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)

        // Frames follow the clock as run() moves it, not the clock the frames.
        ShadowChoreographer.setPaused(true)
        // setup() takes the activity through create, start, resume and making it visible.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The device's part: NSD finds the PC host and resolves it to 127.0.0.1.
        val nsd = shadowOf(activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val service = NsdServiceInfo("Stand-in PC", "_hamzidisp._tcp")
        // The safe calls tolerate no listener being registered, whereas DisplayViewModelTest
        // requires exactly one.
        nsd.getDiscoveryListeners("_hamzidisp._tcp")?.forEach { it.onServiceFound(service) }
        service.host = InetAddress.getByName("127.0.0.1")
        service.port = pc.port
        @Suppress("DEPRECATION")
        nsd.getResolveListeners(service)?.forEach { it.onServiceResolved(service) }

        // SurfaceViews exist only after the first composition, so giveSurfaces comes after a first
        // run. The second run lets frames reach those surfaces before the first screenshot.
        run(3000)
        giveSurfaces(activity)
        run(2000)
        shoot(activity, "1-stream")
        // If a dialog is showing, taps its Later button so it does not cover the later
        // screenshots.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { click(it.window!!.decorView, "Later") }
        click(activity.window.decorView, "HIDE") // folds the log console away
        // Each tab gets 1.5 s of run time before its screenshot, and the numeric prefixes make the
        // files sort in order.
        for ((tab, name) in listOf("PC Apps" to "2-pc-apps", "Apple Music" to "3-uia", "Settings" to "4-settings")) {
            click(activity.window.decorView, tab)
            run(1500)
            shoot(activity, name)
        }
        // The device turned sideways on the Stream tab: the fullscreen player with its overlay.
        click(activity.window.decorView, "Stream")
        // setQualifiers changes the global configuration, and configurationChange then hands the
        // application's configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(activity.resources.configuration.apply { setTo(RuntimeEnvironment.getApplication().resources.configuration) })
        run(1500)
        shoot(activity, "5-landscape")
        // The crash log is copied only when one exists.
        AppLogger.exportRecentLogsToFile(activity).copyTo(File(out, "app.log"), overwrite = true)
        AppLogger.getRecentCrashLog(activity)?.copyTo(File(out, "crash.log"), overwrite = true)
        println("[AppStart] screens and app.log written to ${out.absolutePath}")
        // Tears down the activity before stopping the servers it talks to.
        controller.pause().stop().destroy()
        vendor.stop()
        pc.stop()
    }

    /** Lets the app run for [ms] of real time, the main looper in step. */
    private fun run(ms: Long) {
        // Each step sleeps 20 ms of real time and then advances the looper 20 ms. The looper clock
        // thus tracks wall time while network threads get real time.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun shoot(activity: MainActivity, name: String) {
        val view = activity.window.decorView
        // Needs a laid-out decor view, since createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A dialog (the update prompt) has a window of its own: drawn centred on top.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            // The canvas was shifted by half the size difference first. For example, a
            // 300-pixel-wide dialog on the 822-pixel-wide screen (411 dp at xhdpi) starts at x
            // 261.
            dialog.draw(canvas)
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps the node whose text or content description is [label], as a finger would. */
    private fun click(window: android.view.View, label: String) {
        // Depth-first, in child order. The first node whose Text entries or content description
        // equal the label exactly, and that has an OnClick action, wins.
        fun find(node: SemanticsNode): SemanticsNode? {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if (label in texts && node.config.getOrNull(SemanticsActions.OnClick) != null) return node
            return node.children.firstNotNullOfOrNull(::find)
        }
        val root = findCompose(window) ?: error("no Compose view")
        val node = find(root.semanticsOwner.rootSemanticsNode) ?: error("no '$label' to tap")
        // Calls the OnClick lambda directly rather than sending touch events. A null action does
        // nothing.
        node.config[SemanticsActions.OnClick].action?.invoke()
    }

    /** The device's part: the window system gives each video SurfaceView its surface. */
    private fun giveSurfaces(activity: MainActivity) {
        // For each SurfaceView, wraps fakeSurfaceHolder so getSurface returns a real 640×360
        // ImageReader surface, then calls every registered surfaceCreated callback with it.
        surfaceViews(activity.window.decorView).forEach { view ->
            val fake = shadowOf(view).fakeSurfaceHolder
            val surface = ImageReader.newInstance(640, 360, PixelFormat.RGBA_8888, 2).surface
            val holder = object : SurfaceHolder by fake { override fun getSurface() = surface }
            fake.callbacks.forEach { it.surfaceCreated(holder) }
        }
    }

    /**
     * Collects SurfaceViews depth-first and does not look inside a SurfaceView.
     */
    private fun surfaceViews(view: android.view.View): List<SurfaceView> = when (view) {
        is SurfaceView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { surfaceViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first, returning the first Compose root view found, or null when the tree has none.
     */
    private fun findCompose(view: android.view.View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findCompose(view.getChildAt(it)) }
        else -> null
    }
}
