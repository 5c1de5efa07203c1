/*
 * Drives the whole app in Robolectric on a fixed phone-sized screen with native graphics, so the
 * window can be drawn into a bitmap and read pixel by pixel. Each test starts the activity through
 * the shared support base, then clicks text nodes or feeds sensor, network or touch events. It
 * checks the view model, the window, saved settings, or the vendor object's recorded reports and
 * uploads. Two private helpers read what the user would see: background darkness and the
 * status-bar request.
 */
package com.talvora.displaystudio

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.view.WindowInsets
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.model.ScreenSleepTimeout
import com.talvora.displaystudio.util.AppLogger
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.util.SettingsStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor

/** The app as a whole: start, settings, update, telemetry, feedback, logs, expiry, rotation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppJobsTest : MainActivityTestSupport() {
    private val en = AppLanguage.EN

    /** The window's background colour, where no content covers it (left edge, middle). */
    private fun isDarkBackground(): Boolean {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The pixel 4 px in from the left at mid-height is sampled. An average of red, green and
        // blue under 80 out of 255 counts as dark; for example (20, 24, 30) averages 24.
        val p = bitmap.getPixel(4, view.height / 2)
        return (android.graphics.Color.red(p) + android.graphics.Color.green(p) + android.graphics.Color.blue(p)) / 3 < 80
    }

    /** What the app asked of the system bars (Robolectric's InsetsController keeps the request). */
    private fun statusBarShown(): Boolean {
        val controller = activity.window.insetsController!!
        // The request is read through reflection and comes back as a bitmask of inset types; only
        // the status-bar bit decides the answer.
        val requested = controller.javaClass.getMethod("getRequestedVisibleTypes").invoke(controller) as Int
        return requested and WindowInsets.Type.statusBars() != 0
    }

    /** Tabs, dark theme, hidden status bar, keep-screen-on and the Back rules. */
    @Test
    fun startShowsTheTabsAndBackReturnsToStreamThenLeaves() {
        start()
        // Keep-screen-on is read from the window flags, and the status bar must start hidden.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertFalse(statusBarShown())
        // Each English tab label must switch the view model's current tab.
        for ((label, tab) in listOf(AppStrings.tabPcApps(en) to AppTab.PC_APPS, AppStrings.tabSettings(en) to AppTab.SETTINGS)) {
            click(label)
            assertEquals(tab, vm.currentTab.value)
        }
        assertTrue(isDarkBackground())

        // The first Back from a non-stream tab returns to Stream and keeps the activity open; the
        // second Back finishes it because nothing is streaming.
        activity.onBackPressedDispatcher.onBackPressed()
        run(100)
        assertEquals(AppTab.STREAM, vm.currentTab.value)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed() // not streaming: the system's Back
        assertTrue(activity.isFinishing)
    }

    /** Expiry is off in this build's BuildConfig, so the main screen shows, not the dialog. */
    @Test
    fun unexpiredBuildShowsTheMainScreen() {
        start()
        // The flag itself is asserted, so a build with expiry turned on fails here rather than
        // passing for the wrong reason.
        assertFalse(BuildConfig.ENABLE_BUILD_EXPIRATION)
        node(AppStrings.tabStream(en))
        assertFalse(shows(app.getString(R.string.btn_update_now)))
    }

    /** Settings rows change the app at once and persist. */
    @Test
    fun settingsRowsApplyAndPersist() {
        start()
        click(AppStrings.tabSettings(en))
        // Both switches start from the state the first test asserts (dark, bar hidden), so
        // toggling should give a light background and a shown bar.
        toggleSwitchOf(app.getString(R.string.dark_mode_title))
        toggleSwitchOf(app.getString(R.string.status_bar_title))
        click(app.getString(R.string.sleep_timeout_30s))
        // After choosing Chinese, the Stream tab label must appear in Chinese, which the node
        // lookup below checks.
        click("简体中文")
        // The pause lets the changes reach the window and the store before anything is read back.
        run(300)

        assertFalse(isDarkBackground())
        assertTrue(statusBarShown())
        node(AppStrings.tabStream(AppLanguage.ZH))
        // The settings are reloaded from storage rather than read from the view model, which
        // proves they were persisted.
        val saved = SettingsStore.loadSettings(app)
        assertEquals(listOf(false, true), listOf(saved.isDarkMode, saved.showSystemStatusBar))
        assertEquals(ScreenSleepTimeout.SEC_30, saved.sleepTimeout)
        assertEquals(AppLanguage.ZH, saved.language)
    }

    /** On Wi-Fi a newer version is downloaded at start; Install opens it through the FileProvider. */
    @Test
    fun readyUpdateDialogInstallsThroughTheFileProvider() {
        start()
        node(AppStrings.updateTitle(en))
        click(AppStrings.updateConfirm(en))
        // The install request is the next activity the app started. Its data must be a content URI
        // under the app's own FileProvider authority, with read permission granted so the
        // installer can open the file.
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content", install.data!!.scheme)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /** Off Wi-Fi the start asks first; the prompt's button downloads the update, which is then ready to install. */
    @Test
    fun offWifiPromptDownloadsTheUpdate() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // A capability set with only the cellular transport is installed for the active network
        // before start, so the app sees itself as off Wi-Fi.
        val cellular = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
        start()
        node(AppStrings.updateTitle(en))
        click(AppStrings.updateDownload(en))
        // The install button appearing shows that the download finished.
        node(AppStrings.updateConfirm(en))
    }

    /** The start sends one anonymous report while the setting is on (the default). */
    @Test
    fun startSendsTheTelemetryReport() {
        start()
        // The report arrives in the background, so the test polls for it; single() then fails if
        // more than one report was sent.
        waitFor("telemetry report") { vendor.telemetryReports.isNotEmpty() }
        val report = JSONObject(vendor.telemetryReports.single())
        assertEquals(BuildConfig.VERSION_NAME, report.getJSONObject("client_identity").getString("app_version"))
    }

    /** The feedback row uploads the logs and opens the report page of that upload. */
    @Test
    fun feedbackUploadsLogsAndOpensTheReportPage() {
        start()
        click(AppStrings.tabSettings(en))
        click(app.getString(R.string.feedback_title))
        var page: Intent? = null
        // The page opens asynchronously, so the started activity is polled. Its URL must contain
        // the session key of exactly one upload, and that upload must not be empty.
        waitFor("report page opened") { page = shadowOf(app).nextStartedActivity; page != null }
        assertEquals(Intent.ACTION_VIEW, page!!.action)
        val session = vendor.uploads.keys.single { page!!.dataString!!.contains(it) }
        assertTrue(vendor.uploads[session]!!.isNotEmpty())
    }

    /** The console clears and hides; a crash in any thread is written to logs/crash.log. */
    @Test
    fun logConsoleClearsAndHidesAndCrashesAreLogged() {
        start()
        node("CONSOLE LOGS (", partial = true)
        click("CLEAR")
        // Either a zero count in the header or fewer than three stored lines passes, so a line or
        // two logged just after the clear does not fail the test.
        assertTrue(shows("CONSOLE LOGS (0)") || AppLogger.logsFlow.value.size < 3)
        click("HIDE")
        node("SHOW")

        // The thread is joined so its throw has been handled before the crash log is read; the
        // exception never reaches the test thread.
        Thread { throw IllegalStateException("worker thread crash") }.apply { start(); join() }
        assertTrue(AppLogger.getRecentCrashLog(activity)!!.readText().contains("worker thread crash"))
    }

    /** A drag up and to the left moves the console with the finger. */
    @Test
    fun logConsoleFollowsADragUpAndLeft() {
        start()
        val from = node("CONSOLE LOGS (", partial = true).positionInWindow
        val view = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        // Every event shares one down time, starts 10 px inside the header's top-left corner, and
        // is followed by run(50).
        fun finger(action: Int, dx: Float, dy: Float) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, from.x + 10f + dx, from.y + 10f + dy, 0))
            run(50)
        }
        finger(MotionEvent.ACTION_DOWN, 0f, 0f)
        (1..4).forEach { finger(MotionEvent.ACTION_MOVE, -7.5f * it, -100f * it) }
        finger(MotionEvent.ACTION_UP, -30f, -400f)
        val moved = node("CONSOLE LOGS (", partial = true).positionInWindow - from
        // The touch slop (16 px here) is not moved.
        assertEquals(-30f, moved.x, 20f)
        assertEquals(-400f, moved.y, 40f)
    }

    /** The orientation sensor turns the Stream tab to landscape; other tabs stay portrait. */
    @Test
    fun orientationSensorRotatesOnlyTheStreamTab() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // The accelerometer is registered before start so it is present when the activity looks
        // for sensors.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        start()
        fun tilt(x: Float) {
            // Each event carries gravity on the x axis only, so its sign picks which side the
            // device lies on.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, 0f, 0f)).build())
            run(100)
        }
        tilt(9.8f) // device on its side: 270°
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        click(AppStrings.tabSettings(en))
        // Leaving the Stream tab forces portrait at once, and a later tilt to the other side does
        // not change it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        tilt(-9.8f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }
}
