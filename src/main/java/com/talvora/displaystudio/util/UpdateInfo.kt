package com.talvora.displaystudio.util

// ─── Data Models ─────────────────────────────────────────────────────────────

data class UpdateInfo(
    val latestVersion: String,
    val versionCode: Int,
    val forceUpdate: Boolean = false,
    val releaseNotes: String = "",
    val downloadUrl: String = "",
    val checksumSha256: String = "",
    val fileSize: Long = 0L,
    val releaseDate: String = "",
)
