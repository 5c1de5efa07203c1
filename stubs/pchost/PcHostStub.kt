/*
 * Stand-in for the PC host program (the desktop side of Display Studio, which is not part of this
 * project). Plain JVM code, written from the app's own protocol code (aoa/, network/): it listens on
 * 127.0.0.1 (TCP, Wi-Fi mode) or serves a pair of streams (the PC end of a USB AOA session), answers
 * the handshake, sends JPEG frames it encodes, a PCM tone it generates and the displays, windows,
 * apps, icons, UIA pages and browser tabs of its data file, answers PING (and PINGs itself), applies
 * received commands to its state and sends the new state back, and logs every touch, mic and
 * control frame. Tests read what it received from [received]; by hand: see [main].
 */
package stubs.pchost

import com.talvora.displaystudio.model.uia.LegacyUiaMapper
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class PcHostStub(dataFile: File = File("stubs/pchost/pchost-data.json"), private val requestedPort: Int = 24060) {
    /** One frame received from the app. */
    class Frame(val type: Int, val seq: Long, val flags: Int, val payload: ByteArray) {
        val text: String get() = String(payload, Charsets.UTF_8)
    }

    companion object {
        const val MAGIC = 0x485A4D49
        const val PING = 0x50494E47
        const val PONG = 0x504F4E47
        private const val CHUNK = 32 * 1024
        private const val TICK_MS = 20L

        /** Usage: PcHostStub [port (24060)] [data file (stubs/pchost/pchost-data.json)]; Enter stops it. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("java.awt.headless", "true")
            val host = PcHostStub(File(args.getOrElse(1) { "stubs/pchost/pchost-data.json" }), args.getOrNull(0)?.toInt() ?: 24060)
            host.start()
            println("PC-host stand-in listening on 127.0.0.1:${host.port}")
            readLine()
            host.stop()
        }
    }

    val received = CopyOnWriteArrayList<Frame>()
    var port = 0
        private set

    private val data = JSONObject(dataFile.readText())
    private val video = data.optJSONObject("video") ?: JSONObject()
    private val width = video.optInt("width", 640)
    private val height = video.optInt("height", 360)
    private val fps = video.optInt("fps", 10).coerceIn(1, 50)
    private val toneHz = data.optJSONObject("audio")?.optDouble("toneHz", 440.0) ?: 440.0

    // State the app's commands change
    @Volatile private var isSending = true
    private var currentMode = "screen"
    private var currentHwnd = 0L
    private var currentMonitorIndex = 0
    private var inputMode = 0
    private var launchedAppId = ""
    private val browser = data.optJSONObject("browser") ?: JSONObject().put("tabs", JSONArray())
    private var activeTabId = browser.getJSONArray("tabs").optJSONObject(0)?.optInt("id") ?: -1
    private val history = mutableListOf<String>()
    private var historyPos = -1
    private val lock = Any()

    private var server: ServerSocket? = null
    private val sessions = CopyOnWriteArrayList<Session>()
    @Volatile private var running = false

    /** Listens on 127.0.0.1 (port 0 takes a free one, read it from [port]). */
    fun start(): PcHostStub {
        val ss = ServerSocket(requestedPort, 8, InetAddress.getLoopbackAddress())
        server = ss
        port = ss.localPort
        running = true
        thread(isDaemon = true, name = "pchost-accept") {
            while (running) {
                val s = try { ss.accept() } catch (e: Exception) { break }
                log("app connected over TCP from ${s.remoteSocketAddress}")
                sessions += Session(s.getInputStream(), s.getOutputStream(), usb = false, closer = s).also { it.begin() }
            }
        }
        return this
    }

    /** Plays the PC end of a USB AOA session over the given streams (no handshake, PINGs itself). */
    fun serveStreams(input: InputStream, output: OutputStream, closer: Closeable? = null): PcHostStub {
        running = true
        sessions += Session(input, output, usb = true, closer = closer).also { it.begin() }
        return this
    }

    fun stop() {
        running = false
        try { server?.close() } catch (_: Exception) {}
        sessions.forEach { it.close() }
        sessions.clear()
    }

    fun receivedOfType(type: Int): List<Frame> = received.filter { it.type == type }

    private fun log(msg: String) = println("[PcHostStub] $msg")

    private inner class Session(input: InputStream, output: OutputStream, val usb: Boolean, val closer: Closeable?) {
        private val inp = DataInputStream(input.buffered())
        private val out = BufferedOutputStream(output, 64 * 1024)
        @Volatile private var open = true
        @Volatile private var greeted = false
        private var videoSeq = 1L
        private var audioSeq = 1L
        private var phase = 0.0

        fun begin() {
            thread(isDaemon = true, name = "pchost-read") { readLoop() }
            thread(isDaemon = true, name = "pchost-send") { sendLoop() }
        }

        fun close() {
            open = false
            try { closer?.close() } catch (_: Exception) {}
        }

        fun send(type: Int, payload: ByteArray, codec: Int = 0, seq: Long = 0, flags: Int = 0) {
            val h = ByteBuffer.allocate(24).putInt(MAGIC).putInt(seq.toInt())
                .putLong(System.currentTimeMillis() * 1000L).putInt(payload.size)
                .put(codec.toByte()).put(type.toByte()).putShort(flags.toShort())
            synchronized(out) {
                out.write(h.array())
                out.write(payload)
                out.flush()
            }
        }

        private fun sendJson(type: Int, json: JSONObject) = send(type, json.toString().toByteArray())

        private fun readLoop() {
            try {
                while (open) {
                    if (inp.readInt() != MAGIC) continue // not aligned: the app always writes whole frames
                    val seq = inp.readInt().toLong() and 0xFFFFFFFFL
                    inp.readLong()
                    val len = inp.readInt()
                    inp.readByte()
                    val type = inp.readByte().toInt() and 0xFF
                    val flags = inp.readShort().toInt() and 0xFFFF
                    val payload = ByteArray(len).also { inp.readFully(it) }
                    val frame = Frame(type, seq, flags, payload)
                    received += frame
                    handle(frame)
                }
            } catch (e: Exception) {
                if (open) log("session ended: ${e.message}")
            }
            open = false
        }

        private fun handle(f: Frame) {
            val p = ByteBuffer.wrap(f.payload)
            when (f.type) {
                11 -> {
                    log("app handshake: ${f.text}")
                    sendJson(11, JSONObject().put("protoVer", 1).put("deviceName", data.optString("deviceName", "PC"))
                        .put("udpPort", 0).put("wgcListJson", targetsJson().toString())
                        .put("appsListJson", appsJson().toString()).put("streamSource", streamSource())
                        .put("isSending", isSending))
                    greeted = true
                }
                10 -> log("app caps: ${f.text}")
                21 -> if (f.payload.size >= 4 && p.int == PING) send(21, ByteBuffer.allocate(4).putInt(PONG).array())
                22 -> {
                    p.int
                    val action = p.get().toInt() and 0xFF
                    val pointer = p.get().toInt() and 0xFF
                    val flags = p.short.toInt()
                    log("touch action=$action pointer=$pointer flags=$flags x=${p.float} y=${p.float} pressure=${p.float}")
                    if (action in 10..16) browserAction(action, pointer, null)
                }
                6 -> log("mic frame #${f.seq}: ${f.payload.size} B")
                30 -> {
                    log("browser control: ${f.text}")
                    val json = JSONObject(f.text)
                    if (json.optString("action") == "loadUrl") browserAction(0, 0, json.optString("url"))
                }
                20 -> control(f)
                else -> log("frame type ${f.type}: ${f.payload.size} B")
            }
        }

        private fun control(f: Frame) {
            val cmd = f.payload.firstOrNull()?.toInt() ?: return
            val param = f.payload.getOrNull(1)?.toInt() ?: 0
            val body = String(f.payload, 1, f.payload.size - 1, Charsets.UTF_8)
            log("control cmd=$cmd " + if (cmd == 7 || cmd == 10 || cmd == 15) body else "param=$param")
            when (cmd) {
                1, 2 -> { isSending = cmd == 1; sendJson(14, streamStateJson()) }
                3 -> { isSending = !isSending; sendJson(14, streamStateJson()) }
                6 -> inputMode = param
                8 -> sendJson(13, targetsJson())
                9 -> { sendJson(15, appsJson()); send(16, iconBundle()) }
                7 -> {
                    val t = JSONObject(body)
                    synchronized(lock) {
                        currentMode = t.optString("mode", currentMode)
                        currentHwnd = t.optLong("hwnd", 0L)
                        currentMonitorIndex = t.optInt("monitorIndex", currentMonitorIndex)
                    }
                    sendJson(13, targetsJson())
                    sendJson(14, streamStateJson())
                }
                10 -> {
                    synchronized(lock) { launchedAppId = body }
                    sendJson(14, streamStateJson())
                    sendJson(15, appsJson())
                }
                15 -> uiaAction(JSONObject(body))
            }
        }

        private fun uiaAction(a: JSONObject) {
            val pages = data.optJSONArray("uiaPages") ?: return
            val page = (0 until pages.length()).map { pages.getJSONObject(it) }
                .firstOrNull { LegacyUiaMapper.normalizeAppId(it.optString("appId"), it.optString("appName")) == a.optString("appId") }
                ?: pages.optJSONObject(0) ?: return
            val action = a.optString("action")
            if (action != "refresh") {
                val state = page.optJSONObject("state") ?: JSONObject().also { page.put("state", it) }
                val key = a.optString("targetId").ifEmpty { action }
                synchronized(lock) {
                    if (action == "togglePlay") state.put("isPlaying", !state.optBoolean("isPlaying"))
                    else state.put(key, a.opt("value") ?: "")
                    state.put("lastAction", action)
                }
            }
            sendJson(17, page)
        }

        private fun browserAction(action: Int, tabId: Int, url: String?) {
            val tabs = browser.getJSONArray("tabs")
            synchronized(lock) {
                val active = (0 until tabs.length()).map { tabs.getJSONObject(it) }.firstOrNull { it.optInt("id") == activeTabId }
                when {
                    url != null -> active?.put("url", url)?.put("title", url.substringAfter("//").substringBefore('/'))
                        ?.also { while (history.size > historyPos + 1) history.removeAt(history.size - 1); history += url; historyPos++ }
                    action == 10 && historyPos > 0 -> active?.put("url", history[--historyPos])
                    action == 11 && historyPos < history.size - 1 -> active?.put("url", history[++historyPos])
                    action == 14 -> activeTabId = tabId
                    action == 15 -> {
                        (0 until tabs.length()).firstOrNull { tabs.getJSONObject(it).optInt("id") == tabId }?.let { tabs.remove(it) }
                        if (activeTabId == tabId) activeTabId = tabs.optJSONObject(0)?.optInt("id") ?: -1
                    }
                    action == 16 -> {
                        activeTabId = (0 until tabs.length()).maxOfOrNull { tabs.getJSONObject(it).optInt("id") }?.plus(1) ?: 1
                        tabs.put(JSONObject().put("id", activeTabId).put("title", "New Tab").put("url", "about:blank").put("isLoading", false))
                    }
                }
            }
            sendJson(30, browserJson())
        }

        private fun sendLoop() {
            try {
                if (usb) {
                    // Over USB the app sends no handshake; the PC announces itself and asks for caps.
                    sendJson(11, JSONObject().put("protoVer", 1).put("deviceName", data.optString("deviceName", "PC"))
                        .put("wgcListJson", targetsJson().toString()).put("appsListJson", appsJson().toString())
                        .put("streamSource", streamSource()).put("isSending", isSending))
                    greeted = true
                }
                while (open && !greeted) Thread.sleep(TICK_MS)
                send(10, ByteArray(0))
                sendJson(13, targetsJson())
                sendJson(15, appsJson())
                send(16, iconBundle())
                data.optJSONArray("uiaPages")?.optJSONObject(0)?.let { sendJson(17, it) }
                sendJson(30, browserJson())
                sendJson(14, streamStateJson())
                var tick = 0L
                val videoEvery = (1000L / fps / TICK_MS).coerceAtLeast(1)
                while (open) {
                    if (tick % 50 == 0L) send(21, ByteBuffer.allocate(4).putInt(PING).array())
                    if (isSending) {
                        send(5, tone(), seq = audioSeq++)
                        if (tick % videoEvery == 0L) sendVideo(jpegFrame(videoSeq))
                    }
                    tick++
                    Thread.sleep(TICK_MS)
                }
            } catch (e: Exception) {
                if (open) log("sender stopped: ${e.message}")
            }
        }

        /** JPEG (codec 4) key frames; frames over 32 KB go out in chunks. */
        private fun sendVideo(jpeg: ByteArray) {
            val seq = videoSeq++
            if (jpeg.size <= CHUNK) return send(1, jpeg, codec = 4, seq = seq)
            val count = (jpeg.size + CHUNK - 1) / CHUNK
            for (i in 0 until count) {
                val part = jpeg.copyOfRange(i * CHUNK, minOf(jpeg.size, (i + 1) * CHUNK))
                send(1, part, codec = 4, seq = seq, flags = 0x8000 or (if (i == count - 1) 0x4000 else 0) or i)
            }
        }

        /** 20 ms of 48 kHz stereo 16-bit PCM, little-endian as AudioTrack plays it. */
        private fun tone(): ByteArray {
            val buf = ByteBuffer.allocate(960 * 4).order(ByteOrder.LITTLE_ENDIAN)
            repeat(960) {
                val v = (sin(phase) * 8000).toInt().toShort()
                buf.putShort(v).putShort(v)
                phase += 2 * PI * toneHz / 48000.0
            }
            return buf.array()
        }
    }

    private fun jpegFrame(n: Long): ByteArray {
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor((n % 60) / 60f, 0.6f, 0.8f)
        g.fillRect(0, 0, width, height)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, height / 10)
        g.drawString("frame $n  ${streamSource()}", width / 20, height / 2)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun iconBundle(): ByteArray {
        val apps = data.optJSONArray("apps") ?: JSONArray()
        val out = ByteArrayOutputStream()
        out.write(ByteBuffer.allocate(4).putInt(apps.length()).array())
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.color = Color.decode(app.optString("color", "#808080"))
            g.fillOval(0, 0, 48, 48)
            g.dispose()
            val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
            out.write(ByteBuffer.allocate(8).putInt(app.optString("id").toIntOrNull() ?: i).putInt(png.size).array())
            out.write(png)
        }
        return out.toByteArray()
    }

    private fun streamSource(): String = synchronized(lock) {
        val apps = data.optJSONArray("apps") ?: JSONArray()
        val app = (0 until apps.length()).map { apps.getJSONObject(it) }.firstOrNull { it.optString("id") == launchedAppId }
        app?.optString("name") ?: if (currentMode == "window") "window:$currentHwnd" else "monitor:$currentMonitorIndex"
    }

    private fun targetsJson() = synchronized(lock) {
        JSONObject().put("currentMode", currentMode).put("currentHwnd", currentHwnd)
            .put("currentMonitorIndex", currentMonitorIndex)
            .put("monitors", data.optJSONArray("displays") ?: JSONArray())
            .put("windows", data.optJSONArray("windows") ?: JSONArray())
    }

    private fun streamStateJson() = JSONObject().put("source", streamSource()).put("isSending", isSending)

    private fun appsJson() = synchronized(lock) {
        val freq = JSONArray()
        if (launchedAppId.isNotEmpty()) freq.put(launchedAppId)
        data.optJSONArray("frequentIds")?.let { f -> (0 until f.length()).map { f.getString(it) }.filter { it != launchedAppId }.forEach { freq.put(it) } }
        JSONObject().put("frequentIds", freq).put("apps", data.optJSONArray("apps") ?: JSONArray())
    }

    private fun browserJson() = synchronized(lock) {
        JSONObject(browser.toString()).put("activeId", activeTabId).put("canGoBack", historyPos > 0)
            .put("canGoForward", historyPos < history.size - 1).put("isLoading", false)
    }
}
