/*
 * Reads and writes the fixed 24-byte big-endian header that comes before each frame on the link.
 * parseFrom and writeTo use the same field order: magic, 32-bit sequence, 64-bit send timestamp,
 * payload length, codec byte, frame-type byte and a 16-bit reserved field. Both work at the
 * buffer's current position and move it forward. The reserved field also carries chunk metadata,
 * which the isChunk, isLastChunk and chunkIndex properties decode. The companion also holds the
 * frame-type, command, touch and heartbeat constants used by the rest of the protocol code.
 */
package com.talvora.displaystudio.aoa

import com.talvora.displaystudio.model.CodecFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class VideoFrameHeader(
    val magic: Int,
    val seq: Long,
    val sendTimestampUs: Long,
    val payloadLen: Int,
    val codecFormat: CodecFormat,
    val frameType: Int,
    /** Bit 15 = isChunk, Bit 14 = isLastChunk, Bits 0-13 = chunkIndex. */
    val reserved: Short = 0
) {
    /**
     * Kotlin's infix "and" binds tighter than "!=", so this masks first and then compares; for
     * example, reserved 0xC005 gives isChunk true, isLastChunk true and chunkIndex 5.
     */
    val isChunk: Boolean get() = reserved.toInt() and FLAG_CHUNK_MASK != 0
    val isLastChunk: Boolean get() = reserved.toInt() and FLAG_LAST_CHUNK_MASK != 0
    /**
     * Fourteen bits, so the index ranges from 0 to 16383; sign extension from toInt only sets bits
     * above the mask.
     */
    val chunkIndex: Int get() = reserved.toInt() and CHUNK_INDEX_MASK

    companion object {
        const val MAGIC: Int = 0x485A4D49
        /**
         * The sum of the field widths read below: 4 + 4 + 8 + 4 + 1 + 1 + 2.
         */
        const val HEADER_SIZE: Int = 24
        
        // Chunk metadata flags
        const val FLAG_CHUNK_MASK: Int = 0x8000
        const val FLAG_LAST_CHUNK_MASK: Int = 0x4000
        const val CHUNK_INDEX_MASK: Int = 0x3FFF

        const val FRAME_TYPE_CONFIG: Int = 0
        const val FRAME_TYPE_KEY: Int = 1
        const val FRAME_TYPE_P: Int = 2
        const val FRAME_TYPE_AUDIO: Int = 5
        const val FRAME_TYPE_MIC_AUDIO: Int = 6
        const val FRAME_TYPE_CAPS: Int = 10
        const val FRAME_TYPE_HANDSHAKE: Int = 11
        const val FRAME_TYPE_UDP_ANNOUNCE: Int = 12
        const val FRAME_TYPE_WGC_LIST: Int = 13
        const val FRAME_TYPE_STREAM_STATE: Int = 14
        const val FRAME_TYPE_APP_LIST: Int = 15
        const val FRAME_TYPE_APP_ICONS: Int = 16
        const val FRAME_TYPE_UIA_PAGE: Int = 17
        const val FRAME_TYPE_CONTROL: Int = 20
        const val FRAME_TYPE_HEARTBEAT: Int = 21
        const val FRAME_TYPE_TOUCH: Int = 22
        const val FRAME_TYPE_BROWSER_STATE: Int = 30

        const val CMD_PLAY: Int = 0x01
        const val CMD_PAUSE: Int = 0x02
        const val CMD_PLAY_PAUSE: Int = 0x03
        const val CMD_SEEK_BACKWARD: Int = 0x04
        const val CMD_SEEK_FORWARD: Int = 0x05
        const val CMD_SET_INPUT_MODE: Int = 0x06
        const val CMD_SELECT_WGC_TARGET: Int = 0x07
        const val CMD_REQUEST_WGC_LIST: Int = 0x08
        const val CMD_REQUEST_APP_LIST: Int = 0x09
        const val CMD_LAUNCH_APP: Int = 0x0A
        const val CMD_UIA_ACTION: Int = 0x0F

        const val TOUCH_ACTION_DOWN: Int = 0
        const val TOUCH_ACTION_MOVE: Int = 1
        const val TOUCH_ACTION_UP: Int = 2
        const val TOUCH_ACTION_CANCEL: Int = 3
        const val TOUCH_ACTION_SCROLL: Int = 4
        const val TOUCH_ACTION_NAV_BACK: Int = 10
        const val TOUCH_ACTION_NAV_FORWARD: Int = 11
        const val TOUCH_ACTION_NAV_RELOAD: Int = 12
        const val TOUCH_ACTION_NAV_STOP: Int = 13
        const val TOUCH_ACTION_TAB_SWITCH: Int = 14
        const val TOUCH_ACTION_TAB_CLOSE: Int = 15
        const val TOUCH_ACTION_TAB_NEW: Int = 16

        const val TOUCH_FLAG_TOUCH: Int = 0
        const val TOUCH_FLAG_MOUSE: Int = 1
        const val TOUCH_FLAG_RIGHT_BUTTON: Int = 2
        const val TOUCH_FLAG_WHEEL: Int = 4

        const val TOUCH_MAGIC: Int = 0x544F5543

        const val HEARTBEAT_MAGIC_PING: Int = 0x50494E47
        const val HEARTBEAT_MAGIC_PONG: Int = 0x504F4E47

        /**
         * Returns null if fewer than 24 bytes remain, which leaves the position untouched. On a
         * magic mismatch it also returns null, but the four magic bytes have already been consumed
         * by then.
         */
        fun parseFrom(buffer: ByteBuffer): VideoFrameHeader? {
            if (buffer.remaining() < HEADER_SIZE) return null
            // This changes the caller's buffer order, and the change persists after the call
            // returns.
            buffer.order(ByteOrder.BIG_ENDIAN)
            val magic = buffer.int
            if (magic != MAGIC) return null
            
            // Masking reads the sequence as unsigned, so a wire value of 0xFFFFFFFF becomes
            // 4294967295 instead of -1.
            val seq = buffer.int.toLong() and 0xFFFFFFFFL
            val sendTimestampUs = buffer.long
            val payloadLen = buffer.int
            val codecId = buffer.get().toInt() and 0xFF
            val frameType = buffer.get().toInt() and 0xFF
            val reserved = buffer.short

            return VideoFrameHeader(
                magic = magic,
                seq = seq,
                sendTimestampUs = sendTimestampUs,
                payloadLen = payloadLen,
                codecFormat = CodecFormat.fromId(codecId),
                frameType = frameType,
                reserved = reserved
            )
        }

        /**
         * The buffer needs 24 bytes remaining; otherwise java.nio throws BufferOverflowException
         * partway through the write.
         */
        fun writeTo(buffer: ByteBuffer, header: VideoFrameHeader) {
            buffer.order(ByteOrder.BIG_ENDIAN)
            buffer.putInt(header.magic)
            // Only the low 32 bits are kept, so a seq of 4294967296 is written as 0.
            buffer.putInt((header.seq and 0xFFFFFFFFL).toInt())
            buffer.putLong(header.sendTimestampUs)
            buffer.putInt(header.payloadLen)
            // These ids must match what CodecFormat.fromId maps back to when parsing, or a written
            // header will not round-trip.
            buffer.put(
                when (header.codecFormat) {
                    CodecFormat.H264 -> 0
                    CodecFormat.H265 -> 1
                    CodecFormat.AV1 -> 2
                    CodecFormat.VP9 -> 3
                    CodecFormat.JPEG -> 4
                }.toByte()
            )
            // Only the low 8 bits are written, so values above 255 wrap.
            buffer.put(header.frameType.toByte())
            buffer.putShort(header.reserved)
        }
    }
}
