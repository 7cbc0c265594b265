package net.garvilin.app.ontime.enumerate

/**
 * ユーザの性別
 */
enum class UserSex(val id: Int, val text: String) {
    MALE(1, "男性"),
    FEMALE(2, "女性");

    companion object {
        /**
         * An unknown id gives MALE, the first kind, so a profile always has a sex to show.
         */
        fun fromId(id: Int): UserSex = values().firstOrNull { it.id == id } ?: MALE
    }
}
