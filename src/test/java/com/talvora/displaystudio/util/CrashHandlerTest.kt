/*
 * Installs CrashHandler as the default uncaught-exception handler, throws from a worker thread,
 * and checks that logs/crash.log under filesDir holds the exception's class and message. The
 * previous handler is restored in finally, so later tests in the same JVM do not inherit this one.
 */
package com.talvora.displaystudio.util

import android.app.Application
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun uncaughtExceptionWritesCrashLog() {
        assertFalse(BuildExpiryManager.checkIsExpired(context))
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        AppLogger.init(context)
        CrashHandler.install(context)
        try {
            // The default handler runs on the dying thread before it ends, and join waits for that
            // end, so the log is written before the file is read.
            Thread { throw IllegalStateException("boom in worker") }.apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val crashLog = File(context.filesDir, "logs/crash.log").readText()
        assertTrue(crashLog.contains("Exception: java.lang.IllegalStateException"))
        assertTrue(crashLog.contains("boom in worker"))
    }
}
