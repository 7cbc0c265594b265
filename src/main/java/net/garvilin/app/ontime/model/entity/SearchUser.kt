package net.garvilin.app.ontime.model.entity

import android.graphics.Bitmap
import net.garvilin.app.ontime.enumerate.UserSex

/**
 * 検索結果のユーザ
 */
data class SearchUser(
    val id: Long,
    val name: String,
    val photo: Bitmap,
    val pref: String,
    val city: String,
    val age: Int,
    val sex: UserSex,
    val comment: String,
)
