/*
 * Turns a free-form icon name into a Material ImageVector through a single when expression, so
 * every input yields a non-null vector. Several aliases share one vector. Two separate keys,
 * online and check, both resolve to CheckCircle. The volume, mute and send icons use the
 * auto-mirrored variants, which flip horizontally in right-to-left layouts.
 */
package com.talvora.displaystudio.ui.uia

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Maps icon names (trimmed, case-insensitive) to built-in Material vectors.
 * Unknown names fall back to [Icons.Default.Apps].
 */
object UiaIconRegistry {
    /**
     * The name is normalized before matching, so " Music " and "PAUSE" resolve normally. Only
     * underscore-separated spellings are listed, so "play-arrow" with a hyphen or "volumeup"
     * without a separator falls through to Apps. Kotlin's lowercase() is locale-invariant, so the
     * result does not depend on the device language. An empty or all-blank name trims to "" and
     * also falls back to Apps.
     */
    fun resolve(name: String): ImageVector =
        when (name.trim().lowercase()) {
            "music", "audio", "song", "apple_music" -> Icons.Default.MusicNote
            "play", "play_arrow" -> Icons.Default.PlayArrow
            "pause" -> Icons.Default.Pause
            "next", "skip_next", "skip_forward" -> Icons.Default.SkipNext
            "prev", "previous", "skip_prev", "skip_back" -> Icons.Default.SkipPrevious
            "settings", "control", "tune" -> Icons.Default.Tune
            "message", "chat", "wechat", "im" -> Icons.Default.ChatBubbleOutline
            "info" -> Icons.Default.Info
            "online" -> Icons.Default.CheckCircle
            "volume", "speaker", "volume_up" -> Icons.AutoMirrored.Filled.VolumeUp
            "mute", "volume_off" -> Icons.AutoMirrored.Filled.VolumeOff
            "repeat", "loop" -> Icons.Default.Repeat
            "shuffle" -> Icons.Default.Shuffle
            "search" -> Icons.Default.Search
            "check" -> Icons.Default.CheckCircle
            "send" -> Icons.AutoMirrored.Filled.Send
            "reload", "refresh", "sync" -> Icons.Default.Refresh
            "mic", "microphone" -> Icons.Default.Mic
            "heart", "favorite", "like" -> Icons.Default.Favorite
            else -> Icons.Default.Apps
        }
}
