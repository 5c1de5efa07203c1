/*
 * Checks that TelemetryReporter sends a report only when anonymous stats are on and the last
 * report is old enough. reportWith saves the setting, backdates last_report_timestamp in
 * hamzi_telemetry_prefs and starts the async report. The test runs three combinations in a row,
 * then polls the server and expects exactly one report, from the stats-on, 8-days-old case. It
 * also checks the build code, the absence of the hardware device id and the refreshed timestamp.
 */
package com.talvora.displaystudio.util

import android.app.Application
import android.content.Context
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.http.VendorServerStandIn

@RunWith(RobolectricTestRunner::class)
class TelemetryReporterTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn(File.createTempFile("release", ".apk"), "1.3.2", 80).start()
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 86_400_000L

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("displaystudio.telemetry.endpoint")
    }

    private fun reportWith(statsOn: Boolean, lastReportDaysAgo: Int) {
        SettingsStore.saveSettings(context, SettingsStore.loadSettings(context).copy(isAnonymousStatsEnabled = statsOn))
        // Int times Long gives a Long, so 8 days is 691,200,000 ms back without Int overflow.
        context.getSharedPreferences("hamzi_telemetry_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_report_timestamp", System.currentTimeMillis() - lastReportDaysAgo * day).commit()
        TelemetryReporter.reportTelemetryAsync(context)
    }

    @Test
    fun reportIsSentOnlyWithTheSettingOnAndAWeekPassed() {
        assertFalse(BuildExpiryManager.checkIsExpired(context))
        System.setProperty("displaystudio.telemetry.endpoint", server.telemetryUrl)
        // Only the third call should send: the first has stats off and the second is only 3 days
        // old.
        reportWith(statsOn = false, lastReportDaysAgo = 8)
        reportWith(statsOn = true, lastReportDaysAgo = 3)
        reportWith(statsOn = true, lastReportDaysAgo = 8)
        val deadline = System.currentTimeMillis() + 15_000
        // Waits up to 15 seconds for the first report. The extra 300 ms gives an unexpected second
        // report time to arrive before single() counts them.
        while (server.telemetryReports.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(300)

        val report = JSONObject(server.telemetryReports.single())
        assertEquals(80, report.getJSONObject("client_identity").getInt("app_build_code"))
        assertFalse(report.toString().contains(DeviceBindingManager.getHardwareDeviceId(context))) // anonymous: no device id
        val stored = context.getSharedPreferences("hamzi_telemetry_prefs", Context.MODE_PRIVATE).getLong("last_report_timestamp", 0)
        // The timestamp must be within the last day, so the send replaced the 8-days-old value
        // that reportWith wrote.
        assertTrue(stored > System.currentTimeMillis() - day)
    }
}
