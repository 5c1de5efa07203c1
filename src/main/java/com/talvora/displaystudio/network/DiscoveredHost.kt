package com.talvora.displaystudio.network

/**
 * 局域网内发现的分屏端主机数据实体。
 */
data class DiscoveredHost(
    val name: String,           // 主机名称
    val serviceType: String,    // 服务类型
    val hostAddress: String,    // IP 地址
    val port: Int,              // 监听端口
    val lastSeenTimestamp: Long = System.currentTimeMillis()
)
