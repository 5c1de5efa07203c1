/*
 * Checks the feedback session flow end to end against a local VendorServerStandIn. setUp points
 * the displaystudio.feedback.baseUrl property at that server, reportUrl runs
 * prepareFeedbackSession and waits for its callback, and each test compares the returned URL with
 * what the server recorded. One test checks the uploaded version and both logs. The other stops
 * the server first and expects the fallback URL.
 */
package com.talvora.displaystudio.util

import android.app.Application
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.http.VendorServerStandIn

@RunWith(RobolectricTestRunner::class)
class HamziFeedbackManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server on a
     * free port, since the port defaults to 0.
     */
    private val server = VendorServerStandIn(File.createTempFile("release", ".apk"), "1.3.2", 80).start()

    @Before
    fun setUp() {
        // A precondition: the flow under test needs checkIsExpired to report false.
        assertFalse(BuildExpiryManager.checkIsExpired(context))
        AppLogger.init(context)
        System.setProperty("displaystudio.feedback.baseUrl", server.baseUrl)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("displaystudio.feedback.baseUrl")
    }

    /**
     * Returns the first URL the callback delivers, or null after 20 seconds. The one-slot queue
     * hands the value over from whichever thread runs the callback.
     */
    private fun reportUrl(): String? {
        val urls = ArrayBlockingQueue<String>(1)
        HamziFeedbackManager.prepareFeedbackSession(context) { url, _ -> urls.add(url) }
        return urls.poll(20, TimeUnit.SECONDS)
    }

    @Test
    fun uploadsLogsAndReturnsTheSessionReportUrl() {
        AppLogger.i("Test", "before the feedback")
        AppLogger.saveCrashLog(context, IllegalStateException("earlier crash"))
        val url = reportUrl()
        // single() fails unless exactly one upload arrived. Its key is the session id the server
        // generated and returned.
        val (sessionId, upload) = server.uploads.entries.single()
        assertEquals("${server.baseUrl}/display_studio/report?sid=$sessionId", url)
        assertEquals("v1.3.2", upload["appVersion"])
        assertTrue(upload.getValue("app_recent.log").contains("before the feedback"))
        assertTrue(upload.getValue("crash.log").contains("earlier crash"))
    }

    @Test
    fun unreachableServerGivesTheFallbackReportUrl() {
        // With the server stopped the upload fails, so the URL carries v and os query parameters
        // in place of sid.
        server.stop()
        assertTrue(reportUrl()!!.startsWith("${server.baseUrl}/display_studio/report?v=v1.3.2&os=Android+"))
    }
}
