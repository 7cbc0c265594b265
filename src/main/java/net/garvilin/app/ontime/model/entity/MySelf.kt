package net.garvilin.app.ontime.model.entity

import net.garvilin.app.ontime.enumerate.UserSex

/**
 * 自分自身の情報 / 既定値は未登録の新しいユーザ
 */
data class MySelf(
    var id: Long = 0L,
    var target: String? = null,
    var name: String? = null,
    var serial: String? = null,
    var token: String? = null,
    var sex: UserSex = UserSex.MALE,
    var registered: Boolean = false,
    var purchaser: Boolean = false,
    var active: Boolean = true,
    var push: Boolean = true,
    var msgPush: Boolean = true,
    var cityDisplay: Boolean = true,
    var maintenance: Boolean = false,
    var tokenRefresh: Boolean = false,
)
