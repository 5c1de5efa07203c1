/*
 * Collects a one-shot JSON snapshot of the app version, device hardware, default display, codec
 * capabilities and a sampled load reading, then gzips it and POSTs it from a background coroutine.
 * reportTelemetryAsync is the entry point. It checks the user setting and a stored last-success
 * time, and only when both allow it (or force is set) does it run buildTelemetryJson and
 * sendCompressedHttpPost on the IO dispatcher. The private preference file holds the only shared
 * state, the time of the last successful send, which is written only after a 2xx response. The
 * helper getters catch exceptions and return fixed defaults, so one failing source does not stop
 * the payload from being built.
 */
package com.talvora.displaystudio.util

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 匿名遥测上报器。
 *
 * 自动上报每 7 天最多一次，在后台通过 GZIP 压缩发送设备硬件、显示、编解码能力与运行负载数据。
 */
object TelemetryReporter {
    private const val TAG = "TelemetryReporter"
    private const val PREF_TELEMETRY = "hamzi_telemetry_prefs"
    private const val KEY_LAST_REPORT_TIME = "last_report_timestamp"
    
    // 7天毫秒数 = 7 * 24 * 60 * 60 * 1000 = 604,800,000 毫秒
    private const val REPORT_INTERVAL_MS = 604_800_000L

    // 默认匿名遥测服务器端点
    private const val DEFAULT_TELEMETRY_ENDPOINT = "https://telemetry.example/api/v1/telemetry_droid"

    /**
     * 编码打包并组装包含“设备型号/硬件参数/安卓版本/内存容量”的设备配置与定量设备打点数据 JSON。
     */
    fun buildTelemetryJson(context: Context): JSONObject {
        val root = JSONObject()

        // 1. 客户端版本与上报时间（匿名：不含设备标识）
        val clientIdentity = JSONObject().apply {
            put("app_version", getAppVersionName(context))
            put("app_build_code", getAppVersionCode(context))
            // Milliseconds are integer-divided to whole seconds, so 12,345 ms becomes 12. The
            // value is taken when the JSON is built, not when it is sent.
            put("timestamp_utc", System.currentTimeMillis() / 1000L)
        }
        root.put("client_identity", clientIdentity)

        // 2. 硬件配置特征规格 (设备型号、CPU、SoC、内存大小、安卓版本)
        val hardwareSpec = JSONObject().apply {
            put("manufacturer", Build.MANUFACTURER)
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("board", Build.BOARD)
            put("hardware", Build.HARDWARE)
            put("soc_model", getSocModel())
            // Only the first ABI in the list is reported, and an empty list yields the literal
            // "unknown".
            put("cpu_abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown")
            put("cpu_cores", Runtime.getRuntime().availableProcessors())
            put("total_memory_mb", getTotalMemoryMb(context)) // ✨ 包含内存大小 (MB)
            
            put("android_sdk", Build.VERSION.SDK_INT)
            put("android_release", Build.VERSION.RELEASE)
        }
        root.put("hardware_spec", hardwareSpec)

        // 3. 显示分辨率与刷新率指标
        root.put("display_spec", getDisplaySpec(context))

        // 4. 完整编解码能力表（含定量硬件解码矩阵支持）
        val codecArray = JSONArray()
        val codecItems = CodecCapabilityUtil.getSupportedCodecItems()
        // Each codec item becomes one object, with its profiles copied in list order into a nested
        // array. An empty item list gives an empty array rather than a missing key.
        codecItems.forEach { item ->
            codecArray.put(JSONObject().apply {
                put("mime", item.mimeType)
                put("display_name", item.name)
                put("codec_name", item.codecIdName)
                put("is_hardware", item.isHardwareAccelerated)
                put("max_width", item.maxWidth)
                put("max_height", item.maxHeight)
                put("max_fps", item.maxFps)
                
                val profilesArray = JSONArray()
                item.profiles.forEach { profilesArray.put(it) }
                put("profiles", profilesArray)
            })
        }
        root.put("codec_capabilities", codecArray)

        // 5. 实时瞬时资源消耗打点
        val sampleLoad = SystemLoadMonitor.sample()
        val runtimeSnapshot = JSONObject().apply {
            put("avg_decode_cost_ms", sampleLoad.decodeCostMs)
            put("avg_gpu_render_ms", sampleLoad.gpuRenderDurationMs)
            put("cpu_usage_percent", sampleLoad.cpuPercent)
            put("gpu_usage_percent", sampleLoad.gpuPercent)
            put("codec_usage_percent", sampleLoad.codecPercent)
        }
        root.put("runtime_snapshot", runtimeSnapshot)

        return root
    }

    /**
     * 发送异步上报探测器。
     * 若用户关闭了匿名统计，或未到达 7 天节点，且未强制上报，则自动跳过。
     */
    fun reportTelemetryAsync(context: Context, serverUrl: String? = null, force: Boolean = false) {
        val settings = SettingsStore.loadSettings(context)
        // Both this guard and the interval check are skipped when force is true, so a forced call
        // sends regardless of the setting and the elapsed time.
        if (!settings.isAnonymousStatsEnabled && !force) {
            AppLogger.d(TAG, "Anonymous telemetry is disabled by user, skipping.")
            return
        }

        val prefs = context.getSharedPreferences(PREF_TELEMETRY, Context.MODE_PRIVATE)
        // A missing key reads as 0, so on first use the elapsed time is the whole current epoch
        // value and the interval check passes.
        val lastReportTime = prefs.getLong(KEY_LAST_REPORT_TIME, 0L)
        val currentTime = System.currentTimeMillis()

        // If the last success was at time T, a call at T + 3 days gives 259,200,000 ms, which is
        // below 604,800,000, so it returns. At exactly T + 7 days the difference equals the
        // interval and the send proceeds.
        if (!force && currentTime - lastReportTime < REPORT_INTERVAL_MS) {
            AppLogger.d(TAG, "7-day telemetry interval not reached, skipping automatic report.")
            return
        }

        // 开启后台静默发送
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // currentTime was captured before the launch, so the stored timestamp marks the
                // decision to send, not the server's answer. The payload is pretty-printed with
                // two-space indents and logged in full.
                val jsonStr = buildTelemetryJson(context).toString(2)
                // A null or blank serverUrl falls back to the JVM system property of that name,
                // and to the built-in endpoint when the property is unset.
                val targetUrl = if (serverUrl.isNullOrBlank()) System.getProperty("displaystudio.telemetry.endpoint", DEFAULT_TELEMETRY_ENDPOINT) else serverUrl

                AppLogger.d(TAG, "Preparing telemetry payload for $targetUrl JSON:\n$jsonStr")

                val isSuccess = sendCompressedHttpPost(targetUrl, jsonStr)
                if (isSuccess) {
                    // Only successes are recorded. A failed send keeps the old timestamp, so the
                    // next call tries again instead of waiting another seven days.
                    prefs.edit().putLong(KEY_LAST_REPORT_TIME, currentTime).apply()
                    AppLogger.i(TAG, "Telemetry data successfully reported to server [$targetUrl].")
                } else {
                    AppLogger.w(TAG, "Failed to report telemetry to server [$targetUrl] (non-2xx response or network unreachable).")
                }
            } catch (e: Exception) {
                // Exceptions thrown while building the JSON also land here; they are logged and
                // the timestamp stays unchanged.
                AppLogger.w(TAG, "Background telemetry reporting error: ${e.message}")
            }
        }
    }

    /**
     * 通过 GZIP 压缩传输 JSON 打点流
     */
    private fun sendCompressedHttpPost(targetUrl: String, jsonString: String): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(targetUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Content-Encoding", "gzip")

            val byteArray = jsonString.toByteArray(Charsets.UTF_8)
            // The inner use closes the GZIP stream before toByteArray runs, which writes the gzip
            // trailer. Reading the buffer earlier would give an incomplete body.
            val compressedData = ByteArrayOutputStream().use { baos ->
                GZIPOutputStream(baos).use { gzip ->
                    gzip.write(byteArray)
                }
                baos.toByteArray()
            }

            connection.outputStream.use { os ->
                os.write(compressedData)
            }

            // Reading responseCode waits for the server's reply, bounded by the 8-second read
            // timeout.
            val responseCode = connection.responseCode
            // Any 2xx counts as success, so 204 returns true while a 301 or a 500 returns false.
            responseCode in 200..299
        } catch (e: Exception) {
            AppLogger.e(TAG, "HTTP POST telemetry failed: ${e.message}")
            false
        } finally {
            // This runs after success, failure and exception alike. connection is still null if
            // parsing or opening the URL threw.
            connection?.disconnect()
        }
    }

    // ====== 硬件与屏幕特征工具函数 ======

    private fun getSocModel(): String {
        // SOC_MODEL exists only from API 31. A blank value there, and every older release, falls
        // back to Build.HARDWARE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val socModel = Build.SOC_MODEL
            if (socModel.isNotBlank()) socModel else Build.HARDWARE
        } else {
            Build.HARDWARE
        }
    }

    private fun getTotalMemoryMb(context: Context): Long {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            // Integer division drops any remainder: 8,589,934,592 bytes gives 8192 MB. Any failure
            // reports 0.
            memInfo.totalMem / (1024 * 1024) // 字节 -> MB
        } catch (_: Exception) {
            0L
        }
    }

    private fun getDisplaySpec(context: Context): JSONObject {
        val spec = JSONObject()
        try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
            
            val modeObj = display?.mode
            // The display mode's physical size is preferred, and the resource display metrics are
            // used only when no display or mode is returned.
            val width = modeObj?.physicalWidth ?: context.resources.displayMetrics.widthPixels
            val height = modeObj?.physicalHeight ?: context.resources.displayMetrics.heightPixels
            // The fallback order is the mode's rate, then the display's own rate, then 60 Hz when
            // no display was returned.
            val refreshRate = modeObj?.refreshRate ?: display?.refreshRate ?: 60.0f
            
            val hdrCapabilities = display?.hdrCapabilities
            // HDR counts as supported when at least one HDR type is listed. A missing display or
            // capabilities object reads as false.
            val supportsHdr = (hdrCapabilities?.supportedHdrTypes?.isNotEmpty()) ?: false

            spec.apply {
                put("screen_width_px", width)
                put("screen_height_px", height)
                put("refresh_rate_hz", refreshRate)
                put("hdr_supported", supportsHdr)
            }
        } catch (_: Exception) {
            // On any exception, such as the service cast failing, all four keys are rewritten with
            // resource metrics, a fixed 60 Hz and no HDR. The four keys are therefore present
            // either way.
            spec.apply {
                put("screen_width_px", context.resources.displayMetrics.widthPixels)
                put("screen_height_px", context.resources.displayMetrics.heightPixels)
                put("refresh_rate_hz", 60.0f)
                put("hdr_supported", false)
            }
        }
        return spec
    }

    private fun getAppVersionName(context: Context): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName and a failed lookup both report "1.0.0".
            pInfo.versionName ?: "1.0.0"
        } catch (_: Exception) {
            "1.0.0"
        }
    }

    private fun getAppVersionCode(context: Context): Long {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28, and older releases read the deprecated int code
            // widened to Long. A failed lookup reports 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            1L
        }
    }
}
