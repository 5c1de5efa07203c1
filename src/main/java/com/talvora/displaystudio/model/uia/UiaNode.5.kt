package com.talvora.displaystudio.model.uia

/**
 * Sealed, so every node kind is declared in this file and a `when` over UiaNode can be exhaustive.
 */
sealed interface UiaNode {
    val id: String
    /**
     * Nullable, though both node kinds here default it to 1f.
     */
    val weight: Float?
    val visibleWhen: String?

    /** LCD-style display of the playing media's title and subtitle. */
    data class MediaLcdNode(
        override val id: String,
        override val weight: Float? = 1f,
        override val visibleWhen: String? = null,
        val titleExpr: String = "\$trackTitle|\$trackInfo",
        val fallbackTitleZh: String = "暂无正在播放的内容",
        val fallbackTitleEn: String = "Not Playing",
        val subtitleExpr: String = "\$trackSubtitle",
        val playingExpr: String = "\$isPlaying",
    ) : UiaNode

    /**
     * itemsExpr, selectedExpr and action have no defaults; titleEn falls back to titleZh when
     * omitted.
     */
    data class NavListNode(
        override val id: String,
        override val weight: Float? = 1f,
        override val visibleWhen: String? = null,
        val titleZh: String = "Playlists",
        val titleEn: String = titleZh,
        val itemIcon: String = "music",
        val itemsExpr: String,
        val selectedExpr: String,
        val emptyTextZh: String = "未解析到歌单",
        val emptyTextEn: String = "No playlists",
        val itemLabelField: String = "title",
        val itemValueField: String = "id",
        val action: UiaActionSpec,
    ) : UiaNode
}
