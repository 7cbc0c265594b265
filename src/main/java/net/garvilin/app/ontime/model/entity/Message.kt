package net.garvilin.app.ontime.model.entity

import android.graphics.Bitmap

/**
 * メッセージ / bodyはテキストか画像のどちらか一方
 */
data class Message(
    val id: Long,
    val isMine: Boolean,
    val isText: Boolean,
    val isUnread: Boolean,
    val isBrowsable: Boolean,
    val isDeleted: Boolean,
    var isDelayLoad: Boolean,
    val time: String,
    var body: Pair<String?, Bitmap?>,
)
