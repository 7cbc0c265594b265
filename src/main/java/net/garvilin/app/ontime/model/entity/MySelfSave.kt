package net.garvilin.app.ontime.model.entity

/**
 * MySelfの保存形式 / 性別はIDで持つ
 */
data class MySelfSave(
    val id: Long,
    val target: String?,
    val name: String?,
    val serial: String?,
    val token: String?,
    val sexId: Int,
    val registered: Boolean,
    val purchaser: Boolean,
    val active: Boolean,
    val push: Boolean,
    val msgPush: Boolean,
    val cityDisplay: Boolean,
    val maintenance: Boolean,
    val tokenRefresh: Boolean,
)
