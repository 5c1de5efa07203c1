/*
 * Common contract for a data channel: paired streams, a connection flag, a type and close.
 */
package com.talvora.displaystudio.network

import java.io.InputStream
import java.io.OutputStream

interface IStreamTransport {
    val inputStream: InputStream
    val outputStream: OutputStream
    val isConnected: Boolean
    val transportType: TransportType

    /**
     * 安全关闭数据通道并清理句柄。
     */
    fun close()
}
