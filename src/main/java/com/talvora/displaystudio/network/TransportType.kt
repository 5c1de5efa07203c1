package com.talvora.displaystudio.network

/**
 * 传输通道拓扑枚举：支持 USB AOA 2.0 有线直连与 Wi-Fi 覆盖局域网。
 */
enum class TransportType(val labelZh: String, val labelEn: String) {
    /**
     * Every constant must give both a Chinese and an English display label.
     */
    USB_AOA("USB 有线 (AOA 2.0)", "USB Wired (AOA 2.0)"),
    WIFI_TCP("局域网无线 (Wi-Fi TCP)", "LAN Wireless (Wi-Fi TCP)")
}
