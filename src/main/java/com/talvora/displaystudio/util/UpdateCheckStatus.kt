/*
 * Models an update check's states as a closed set: idle, checking, up to date, two text-carrying
 * failure states, an available update, download progress, and a downloaded file ready to install.
 */
package com.talvora.displaystudio.util

import java.io.File

// ─── UpdateCheckStatus ───────────────────────────────────────────────────────

sealed class UpdateCheckStatus {
    object Idle : UpdateCheckStatus()
    object Checking : UpdateCheckStatus()
    object UpToDate : UpdateCheckStatus()
    data class Error(val message: String) : UpdateCheckStatus()
    data class Failed(val error: String) : UpdateCheckStatus()
    data class HasUpdate(val info: UpdateInfo) : UpdateCheckStatus()
    data class Downloading(val progress:Float, val downloadedBytes: Long, val totalBytes: Long) : UpdateCheckStatus()
    /**
     * Pairs the update's details with the downloaded file.
     */
    data class ReadyToInstall(val manifest: UpdateInfo, val apkFile: File) : UpdateCheckStatus()
}
