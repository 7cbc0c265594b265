/*
 * Gives each login bonus kind an id and display text; fromId returns null for an id that no kind
 * has.
 */
package net.garvilin.app.ontime.enumerate

/**
 * ログインボーナスの種類 / コイン付与と各無料チケット
 */
enum class LoginBonusType(val id: Int, val text: String) {
    COIN_GRANT(1, "コイン"),
    MESSAGE_TICKET(2, "メッセージ送信"),
    FAVORITE_TICKET(3, "推し送信"),
    BROWSE_TICKET(4, "プロフィール閲覧");

    companion object {
        fun fromId(id: Int): LoginBonusType? = values().firstOrNull { it.id == id }
    }
}
