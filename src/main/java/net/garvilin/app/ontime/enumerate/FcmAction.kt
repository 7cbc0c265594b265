/*
 * Maps a notification action id to its action; an unknown id gives NONE.
 */
package net.garvilin.app.ontime.enumerate

/**
 * 通知タップ時のアクション
 */
enum class FcmAction(val id: Int) {
    NONE(0),
    INFO_OPEN(1),
    MSG_OPEN(2);

    companion object {
        fun fromId(id: Int): FcmAction = values().firstOrNull { it.id == id } ?: NONE
    }
}
