// Stand-in for the vendor's update, telemetry and feedback servers (AppUpdateManager.MANIFEST_URL,
// TelemetryReporter's endpoint, HamziFeedbackManager.BASE_URL), on 127.0.0.1. It serves an update
// manifest for the APK file it is given (size and SHA-256 computed from the file when it starts) and
// that file, takes the gzip JSON telemetry report and the multipart log upload, answers the upload
// with a new session id, and logs what it received.
// Point the app at it with the system properties that main prints.
package stubs.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class VendorServerStandIn(private val apk: File, private val latestVersion: String, private val versionCode: Int, port: Int = 0) {
    /** Telemetry JSON texts in arrival order; feedback uploads by session id (part or file name to content). */
    val telemetryReports = CopyOnWriteArrayList<String>()
    val uploads = ConcurrentHashMap<String, Map<String, String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    private val size = apk.length()
    private val date = SimpleDateFormat("yyyy-MM-dd").format(Date(apk.lastModified()))
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val manifestUrl get() = "$baseUrl/android_updates/update_manifest.json"
    val telemetryUrl get() = "$baseUrl/api/v1/telemetry_droid"

    init {
        server.createContext("/android_updates/update_manifest.json") { ex ->
            log("manifest requested: $latestVersion (code $versionCode), $size bytes")
            reply(ex, 200, """{"latest_version":"$latestVersion","version_code":$versionCode,"download_url":"$baseUrl/android_updates/${apk.name}",""" +
                """"checksum_sha256":"$sha256","file_size":$size,"release_date":"$date"}""", "application/json")
        }
        server.createContext("/android_updates/${apk.name}") { ex ->
            val bytes = apk.readBytes()
            log("APK download: ${bytes.size} bytes")
            ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.createContext("/api/v1/telemetry_droid") { ex ->
            val raw = ex.requestBody.readBytes()
            val json = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(raw.inputStream()).readBytes() else raw
            telemetryReports.add(json.toString(Charsets.UTF_8))
            log("telemetry report (${raw.size} bytes gzip):\n${json.toString(Charsets.UTF_8)}")
            reply(ex, 200, """{"ok":true}""", "application/json")
        }
        server.createContext("/api/feedback/display_studio/preupload") { ex ->
            val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
            // ISO-8859-1 keeps every byte as one char, so the parts split cleanly and convert back.
            val parts = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1)
            val upload = parts.associate { part ->
                val (head, body) = part.removePrefix("\r\n").split("\r\n\r\n", limit = 2)
                val key = Regex("filename=\"([^\"]*)\"").find(head) ?: Regex("name=\"([^\"]*)\"").find(head)
                key!!.groupValues[1] to body.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
            }
            val sessionId = UUID.randomUUID().toString()
            uploads[sessionId] = upload
            log("feedback upload, session $sessionId: " + upload.entries.joinToString { (k, v) -> if (k.contains('.')) "$k (${v.length} chars)" else "$k=$v" })
            reply(ex, 200, """{"sessionId":"$sessionId"}""", "application/json")
        }
    }

    fun start(): VendorServerStandIn = apply { server.start(); log("listening on $baseUrl") }

    fun stop() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun log(message: String) = println("[vendor-stand-in] $message")
}

/** Usage: VendorServerStandIn APK_FILE LATEST_VERSION VERSION_CODE [PORT] */
fun main(args: Array<String>) {
    val stub = VendorServerStandIn(File(args[0]), args[1], args[2].toInt(), args.getOrNull(3)?.toInt() ?: 0).start()
    println("-Ddisplaystudio.update.manifestUrl=${stub.manifestUrl} -Ddisplaystudio.telemetry.endpoint=${stub.telemetryUrl} -Ddisplaystudio.feedback.baseUrl=${stub.baseUrl}")
}
