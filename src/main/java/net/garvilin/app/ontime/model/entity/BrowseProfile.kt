package net.garvilin.app.ontime.model.entity

import android.graphics.Bitmap
import net.garvilin.app.ontime.enumerate.UserSex

/**
 * 閲覧するプロフィール / appealは(設定済みか, 項目名, 値)
 */
data class BrowseProfile(
    val id: Long,
    val name: String,
    val photo: Bitmap,
    val pref: String,
    val city: String,
    val age: Int,
    val sex: UserSex,
    val comment: String,
    var isBookmark: Boolean,
    var isFavorite: Boolean,
    val appeal: List<Triple<Boolean, String, String>>,
)
