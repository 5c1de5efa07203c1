/*
 * Stream connection states, each with a fixed display label.
 */
package com.talvora.displaystudio.model

enum class StreamConnectionState(val label: String) {
    DISCONNECTED("未连接 PC (AOA 2.0)"),
    CONNECTING("AOA 握手中..."),
    STREAMING("推流中 (Streaming)"),
    PAUSED("已暂停")
}
