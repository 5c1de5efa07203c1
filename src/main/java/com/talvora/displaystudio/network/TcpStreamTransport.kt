package com.talvora.displaystudio.network

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

/**
 * 局域网 Wi-Fi TCP 传输通道 (支持 TCP Socket 和 UDP Datagram 通信)。
 */
class TcpStreamTransport(private val socket: Socket, val udpSocket: DatagramSocket) : IStreamTransport {
    companion object {
        // BufferedInputStream 和 BufferedOutputStream 的套接字读写缓冲大小
        private const val BUFFER_SIZE = 64 * 1024 // 64KB 缓冲块

        // 连接超时 4 秒
        private const val CONNECT_TIMEOUT_MS = 4000
        // 读取超时 4.5 秒
        private const val READ_TIMEOUT_MS = 4500

        // 设置 UDP Socket 系统级接收缓冲为 2MB
        private const val UDP_RECV_BUFFER_SIZE = 2 * 1024 * 1024

        /**
         * 建立 TCP 连接并预绑定本地 UDP Socket。
         */
        fun connect(hostAddress: String, port: Int): TcpStreamTransport {
            val socket = Socket()
            // Disables Nagle, so small writes are sent at once instead of waiting to be combined.
            socket.tcpNoDelay = true
            socket.keepAlive = true
            // A read blocked 4.5 s without data throws SocketTimeoutException instead of hanging.
            socket.soTimeout = READ_TIMEOUT_MS
            socket.setSendBufferSize(BUFFER_SIZE)
            socket.setReceiveBufferSize(BUFFER_SIZE)

            // This throws if no connection is made within 4 s, so the UDP socket is created only
            // after TCP succeeds. A failed attempt closes the TCP socket before it throws on.
            val udp = try {
                socket.connect(InetSocketAddress(hostAddress, port), CONNECT_TIMEOUT_MS)

                // 创建本地 UDP 套接字，让系统随机分配并绑定 UDP 接收端口
                DatagramSocket(0)
            } catch (e: Exception) {
                socket.close()
                throw e
            }
            udp.reuseAddress = true
            udp.receiveBufferSize = UDP_RECV_BUFFER_SIZE

            return TcpStreamTransport(socket, udp)
        }
    }

    // 使用 BufferedInputStream 和 BufferedOutputStream 进行套接字读写
    private val bis = BufferedInputStream(socket.getInputStream(), BUFFER_SIZE)
    /**
     * Writes stay in this 64 KB buffer until flush() or until it fills, so callers must flush
     * after each message.
     */
    private val bos = BufferedOutputStream(socket.getOutputStream(), BUFFER_SIZE)

    // 记录服务端开启的 UDP 接收端口
    @Volatile
    var remoteServerUdpPort: Int = 0

    val localUdpPort: Int get() = udpSocket.localPort

    override val inputStream: InputStream get() = bis
    override val outputStream: OutputStream get() = bos
    /**
     * This becomes false only after a local close(), because a peer hang-up does not clear
     * isConnected.
     */
    override val isConnected: Boolean get() = socket.isConnected && !socket.isClosed
    override val transportType: TransportType get() = TransportType.WIFI_TCP

    /**
     * Closing the socket also closes bis and bos without flushing bos.
     */
    override fun close() {
        try {
            udpSocket.close()
        } catch (_: Exception) {}
        try {
            socket.close()
        } catch (_: Exception) {}
    }
}
