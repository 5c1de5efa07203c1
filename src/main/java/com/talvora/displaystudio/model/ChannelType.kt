/*
 * Lists connection channels, NONE meaning unconnected, each with Chinese and English labels.
 */
package com.talvora.displaystudio.model

enum class ChannelType(val labelZh: String, val labelEn: String) {
    NONE("未连接", "None"),
    USB_AOA("USB 有线 (AOA)", "USB Wired (AOA)"),
    LAN_WIFI("局域网无线 (Bonjour)", "LAN Wireless (Bonjour)")
}
