package com.talvora.displaystudio.aoa

import java.io.FileInputStream
import java.io.InputStream

/**
 * FileInputStream wrapper that buffers reads through a 16 KB chunk array.
 *
 * Both read() overloads are overridden so all internal I/O
 * goes through this chunk path.
 */
class AoaSafeInputStream(private val rawStream: FileInputStream) : InputStream() {

    companion object {
        const val MAX_CHUNK = 16 * 1024   // 16 KB per read from the raw stream
    }

    private val chunkBuffer    = ByteArray(MAX_CHUNK)
    private var bufferPos      = 0
    private var bufferLimit    = 0

    /** Read exactly one byte, refilling the chunk buffer as needed. */
    override fun read(): Int {
        if (bufferPos >= bufferLimit) {
            // A raw read may return fewer than MAX_CHUNK bytes, so bufferLimit marks how much of
            // chunkBuffer is valid.
            val n = rawStream.read(chunkBuffer, 0, MAX_CHUNK)
            if (n < 0) return -1
            bufferPos   = 0
            bufferLimit = n
        }
        return chunkBuffer[bufferPos++].toInt() and 0xFF
    }

    /**
     * Serves data from [chunkBuffer] first, then fills the rest of [b] with
     * sub-reads of at most 16 KB until [len] bytes are read or the stream ends.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len <= 0) return 0
        var total = 0

        // Drain buffered bytes first
        if (bufferPos < bufferLimit) {
            val avail = minOf(len, bufferLimit - bufferPos)
            System.arraycopy(chunkBuffer, bufferPos, b, off, avail)
            bufferPos += avail
            total     += avail
        }

        var pos = off + total; var rem = len - total
        // Issue sub-reads of at most 16 KB for the remaining data
        while (rem > 0) {
            // Each raw read is capped at MAX_CHUNK even when b is larger. For example, len 40000
            // with 1000 buffered leaves 39000, read as 16384, 16384 and 6232 when each read fills.
            val want = minOf(rem, MAX_CHUNK)
            val n    = rawStream.read(b, pos, want)
            // Bytes already copied are returned rather than lost, so -1 means nothing was
            // delivered.
            if (n < 0) return if (total > 0) total else -1
            pos   += n
            rem   -= n
            total += n
        }
        return total
    }

    override fun close() = rawStream.close()
}
