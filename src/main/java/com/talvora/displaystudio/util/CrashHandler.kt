package com.talvora.displaystudio.util

import android.content.Context

class CrashHandler private constructor(private val context: Context) : Thread.UncaughtExceptionHandler {

    /**
     * Read when the instance is built, which is before install() replaces the default, so this
     * holds the previous handler and not this one.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    companion object {
        // Keeps only the application context, because the handler lives for the whole process.
        fun install(context: Context) {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(context.applicationContext))
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            AppLogger.e("CrashHandler", "Uncaught exception in thread '${thread.name}': ${throwable.message}")
            
            // 1. Save the crash report
            AppLogger.saveCrashLog(context, throwable)
            
            // 2. Export recent log entries to a file
            AppLogger.exportRecentLogsToFile(context)
            
        } catch (ex: Throwable) {
            // Ignore handler failure
        } finally {
            // Pass the exception on to the previously installed handler
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
