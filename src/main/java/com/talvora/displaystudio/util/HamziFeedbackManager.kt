/*
 * Uploads a feedback bundle to a server and hands the caller a report page URL.
 * prepareFeedbackSession gathers the app version, OS text and the hashed device ID from
 * DeviceBindingManager, and collects the recent-log and crash-log files from AppLogger on the
 * calling thread. It then posts all of them as one multipart form on a Dispatchers.IO coroutine. A
 * 2xx reply with a sessionId yields a session-linked URL. Every other outcome, including
 * exceptions, yields a URL that carries only the version and the OS.
 */
package com.talvora.displaystudio.util

import android.content.Context
import android.os.Build

import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

object HamziFeedbackManager {
    private const val TAG = "FeedbackManager"
    private const val BASE_URL = "https://vendor.example"
    /**
     * Separates the multipart parts, so it must not occur inside any field value or file body.
     */
    private const val BOUNDARY = "*****DisplayStudioBoundary*****"
    private const val TWO_HYPHENS = "--"
    private const val CRLF = "\r\n"

    /**
     * Preuploads logs to the feedback server and passes the resulting report URL to the callback.
     * Uses AppLogger to export recent logs and the latest crash log.
     */
    fun prepareFeedbackSession(context: Context, callback: (reportUrl: String, error: String?) -> Unit) {
        // This local shadows the constant for the rest of the function. When the JVM system
        // property is set, it replaces the server root both in the upload URL and in every
        // returned report URL.
        val BASE_URL = System.getProperty("displaystudio.feedback.baseUrl", BASE_URL)
        // 1. Resolve dynamic fallback variables (Version, OS, Device ID)
        var appVersion = "v1.0"
        // If the package lookup throws, appVersion stays "v1.0". Otherwise it becomes "v" plus
        // versionName, for example "v2.3.1".
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersion = "v${pInfo.versionName}"
        } catch (e: Exception) {}

        val osInfo = "Android ${Build.VERSION.RELEASE} (${Build.MANUFACTURER} ${Build.MODEL})"
        val deviceId = DeviceBindingManager.getHardwareDeviceId(context)

        // 2. Extract log files (technical details)
        val filesToUpload = mutableListOf<File>()
        // Runs on the caller's thread before the coroutine starts, so the export is finished
        // before the upload begins. An absent or empty export is left out.
        val cachedLog = AppLogger.exportRecentLogsToFile(context)
        if (cachedLog.exists() && cachedLog.length() > 0) {
            filesToUpload.add(cachedLog)
        }

        // Null when no crash log exists. Only an existing, non-empty file is attached.
        val crashFile = AppLogger.getRecentCrashLog(context)
        if (crashFile != null && crashFile.exists() && crashFile.length() > 0) {
            filesToUpload.add(crashFile)
        }

        // 3. Perform the multi-part POST request in background IO dispatcher
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val preuploadUrl = "$BASE_URL/api/feedback/display_studio/preupload"
                val url = URL(preuploadUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.doInput = true
                conn.useCaches = false
                // The connect limit is 15 s and the read limit is 20 s. A timeout throws and ends
                // in the catch block's fallback URL.
                conn.connectTimeout = 15000
                conn.readTimeout = 20000

                conn.setRequestProperty("Connection", "Keep-Alive")
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")

                DataOutputStream(conn.outputStream).use { outputStream ->

                    // Write text form fields
                    fun writeField(name: String, value: String) {
                        outputStream.writeBytes("$TWO_HYPHENS$BOUNDARY$CRLF")
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"$name\"$CRLF$CRLF")
                        outputStream.write(value.toByteArray(Charsets.UTF_8))
                        outputStream.writeBytes(CRLF)
                    }

                    writeField("product", "hamzi_display")
                    writeField("appVersion", appVersion)
                    writeField("osInfo", osInfo)
                    writeField("deviceId", deviceId)

                    // Write log files
                    for (file in filesToUpload) {
                        // Checked again because the list was built before the coroutine ran. A
                        // file that is gone or empty by now is skipped rather than sent as an
                        // empty part.
                        if (!file.exists() || file.length() <= 0) continue
                        
                        outputStream.writeBytes("$TWO_HYPHENS$BOUNDARY$CRLF")
                        // Every file uses the part name "logs", so the server receives repeated
                        // parts of one field, each with its own filename.
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"logs\"; filename=\"${file.name}\"$CRLF")
                        outputStream.writeBytes("Content-Type: application/octet-stream$CRLF$CRLF")
                        
                        file.inputStream().use { fileInputStream ->
                            fileInputStream.copyTo(outputStream, 4096)
                        }
                        outputStream.writeBytes(CRLF)
                    }

                    // Finish boundary
                    outputStream.writeBytes("$TWO_HYPHENS$BOUNDARY$TWO_HYPHENS$CRLF")
                    outputStream.flush()
                }

                val responseCode = conn.responseCode
                if (responseCode in 200..299) {
                    val responseStr = conn.inputStream.bufferedReader().use { it.readText() }
                    // A body that is not a JSON object makes this throw, which leads to the catch
                    // fallback. optString returns an empty string when sessionId is missing.
                    val json = JSONObject(responseStr)
                    val sessionId = json.optString("sessionId")
                    
                    if (sessionId.isNotEmpty()) {
                        AppLogger.i(TAG, "Preupload success, acquired sessionId=$sessionId")
                        // For sessionId "abc123", the URL is the server root plus
                        // "/display_studio/report?sid=abc123". The sessionId is inserted without
                        // URL encoding.
                        val reportUrl = "$BASE_URL/display_studio/report?sid=$sessionId"
                        callback(reportUrl, null)
                        return@launch
                    }

                    // Empty sessionId: fall back to the static-details url
                    val emptyOsEncoded = try { URLEncoder.encode(osInfo, "UTF-8") } catch (e: Exception) { "" }
                    // This is the same static-details URL as on the non-2xx and exception paths.
                    // osInfo is percent-encoded with "+" for spaces, so "Android 13 (A B)" becomes
                    // "Android+13+%28A+B%29". appVersion goes in unencoded.
                    callback("$BASE_URL/display_studio/report?v=$appVersion&os=$emptyOsEncoded", null)
                    return@launch
                }
                
                // If preupload failed, fallback to static-details url
                AppLogger.w(TAG, "Preupload HTTP code: $responseCode, fallback to direct URL")
                val fallbackOsEncoded = try { URLEncoder.encode(osInfo, "UTF-8") } catch (e: Exception) { "" }
                val fallbackUrl = "$BASE_URL/display_studio/report?v=$appVersion&os=$fallbackOsEncoded"
                callback(fallbackUrl, null)

            } catch (e: Exception) {
                AppLogger.w(TAG, "Preupload failed: ${e.message}, fallback to direct URL")
                // Fallback to standard URL with static properties
                val fallbackOsEncoded = try { URLEncoder.encode(osInfo, "UTF-8") } catch (ex: Exception) { "" }
                val fallbackUrl = "$BASE_URL/display_studio/report?v=$appVersion&os=$fallbackOsEncoded"
                callback(fallbackUrl, null)
            }
        }
    }
}
