/*
 * Adapts a USB accessory file descriptor to IStreamTransport. One descriptor backs both a wrapped
 * input stream and a raw output stream, and a flag records whether close has run.
 */
package com.talvora.displaystudio.network

import android.os.ParcelFileDescriptor

import com.talvora.displaystudio.aoa.AoaSafeInputStream

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * USB AOA (Android Open Accessory) 2.0 传输通道。
 *
 * 包装了底层的 ParcelFileDescriptor 及防错安全流 AoaSafeInputStream。
 */
class AoaStreamTransport(
    val pfd: ParcelFileDescriptor
) : IStreamTransport {

    /**
     * Both streams use pfd's descriptor: reads pass through AoaSafeInputStream, and writes go
     * straight to the unbuffered FileOutputStream.
     */
    private val safeInputStream = AoaSafeInputStream(FileInputStream(pfd.fileDescriptor))
    private val rawOutputStream = FileOutputStream(pfd.fileDescriptor)

    /**
     * Volatile, so a close on one thread is seen by other threads reading isConnected. It starts
     * true, and only close clears it.
     */
    @Volatile
    private var _isConnected = true

    override val inputStream: InputStream get() = safeInputStream
    override val outputStream: OutputStream get() = rawOutputStream
    override val isConnected: Boolean get() = _isConnected
    override val transportType: TransportType get() = TransportType.USB_AOA

    override fun close() {
        // The flag is cleared first. Each close has its own try, so a failing stream close still
        // lets pfd close.
        _isConnected = false
        try {
            safeInputStream.close()
        } catch (_: Exception) {}
        try {
            rawOutputStream.close()
        } catch (_: Exception) {}
        try {
            pfd.close()
        } catch (_: Exception) {}
    }
}
