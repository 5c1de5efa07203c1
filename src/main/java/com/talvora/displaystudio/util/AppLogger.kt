/*
 * Keeps two bounded in-memory buffers of formatted log lines: one of up to 120 lines, republished
 * through a StateFlow for the UI, and one of up to 1000 lines that reaches disk only on export or
 * crash. Each level method writes to the Android log first and then calls append, which stamps the
 * line and adds it to both buffers. All buffer access is synchronized on the object. init only
 * fixes the log directory; export and crash saving rebuild the same folder under filesDir if init
 * was never called.
 */
package com.talvora.displaystudio.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppLogger {
    private const val TAG = "LumenView"

    // 内存滚动日志的最大条数（供 UI 实时观察）
    private const val MAX_LOGS = 120
    // 写入文件的日志最大行数
    private const val MAX_DISK_LOGS = 1000
    
    /**
     * Holds at most MAX_LOGS lines, oldest first.
     */
    private val logList = ArrayList<String>()
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the lock in append.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    
    /**
     * Stays null until init; getRecentCrashLog falls back to the same path without creating the
     * folder.
     */
    private var logDir: File? = null
    
    // 供 UI 观察的日志 StateFlow
    private val _logsFlow = MutableStateFlow<List<String>>(emptyList())
    val logsFlow: StateFlow<List<String>> = _logsFlow.asStateFlow()

    // 待写入磁盘的日志列表
    private val diskLogList = ArrayList<String>()

    fun init(context: Context) {
        synchronized(this) {
            val dir = File(context.filesDir, "logs")
            dir.mkdirs()
            logDir = dir
        }
    }

    private fun append(level: String, tag: String, message: String) {
        synchronized(this) {
            val timestamp = timeFormat.format(Date())
            val line = "[$timestamp][$level][$tag] $message"

            // 1. 更新内存滚动日志
            if (logList.size >= MAX_LOGS) {
                // At 120 lines the oldest is dropped before adding, so the size never exceeds
                // MAX_LOGS.
                logList.removeAt(0)
            }
            logList.add(line)
            // Publishes a fresh copy, so collectors never see a list that changes later.
            _logsFlow.value = logList.toList()

            // 2. 缓存待写盘日志，仅在导出或崩溃时写入文件
            if (diskLogList.size >= MAX_DISK_LOGS) {
                diskLogList.removeAt(0)
            }
            diskLogList.add(line)
        }
    }

    fun exportRecentLogsToFile(context: Context): File {
        val dir = logDir ?: File(context.filesDir, "logs").apply { mkdirs() }
        val file = File(dir, "app_recent.log")
        synchronized(this) {
            // Overwrites the whole file on each export; on failure the error is only logged and
            // the file is still returned, possibly stale or missing.
            try {
                // 将内存中残留的文件日志缓存一次性写盘
                file.writeText(diskLogList.joinToString("\n"))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write log file: ${e.message}")
            }
        }
        return file
    }

    fun saveCrashLog(context: Context, throwable: Throwable): File {
        val dir = logDir ?: File(context.filesDir, "logs").apply { mkdirs() }
        val file = File(dir, "crash.log")
        val sw = Log.getStackTraceString(throwable)
        val sb = StringBuilder()
        sb.appendLine("Crash Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
        sb.appendLine("Exception: ${throwable.javaClass.name}")
        sb.appendLine("Message: ${throwable.message}")
        sb.appendLine()
        sb.append(sw)
        sb.appendLine()
        sb.appendLine()
        sb.appendLine("--- Recent Logs ---")
        // 附加最近 100 条日志，便于排查崩溃
        val crashHints = synchronized(this) { diskLogList.takeLast(100) }.joinToString("\n")
        sb.append(crashHints)
        
        try {
            file.writeText(sb.toString())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write crash file: ${e.message}")
        }
        return file
    }

    fun getRecentCrashLog(context: Context): File? {
        val dir = logDir ?: File(context.filesDir, "logs")
        val file = File(dir, "crash.log")
        // Returns null for a file that is missing or empty, so a zero-length crash.log counts as
        // no crash.
        return if (file.exists() && file.length() > 0) file else null
    }

    fun i(tag: String, message: String) {
        Log.i("$TAG/$tag", message)
        append("I", tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d("$TAG/$tag", message)
        append("D", tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w("$TAG/$tag", message)
        append("W", tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        // For example, message "load failed" with throwable message "timeout" gives "load failed:
        // timeout".
        val detail = if (throwable != null) "$message: ${throwable.message}" else message
        Log.e("$TAG/$tag", detail, throwable)
        append("E", tag, detail)
    }

    /**
     * Empties only the UI buffer; lines waiting for disk are kept for export and crash reports.
     */
    fun clear() {
        synchronized(this) {
            logList.clear()
            _logsFlow.value = emptyList()
        }
    }
}
