/*
 * fromId returns null for an id with no screen, unlike FcmAction, which falls back to NONE.
 */
package net.garvilin.app.ontime.enumerate

/**
 * JavaScriptから起動できる画面
 */
enum class JsActivity(val id: Int) {
    PROFILE(1),
    APPEAL(2),
    RANK(3),
    TICKET(4),
    HELP(5),
    COIN(6),
    INFO(7);

    companion object {
        fun fromId(id: Int): JsActivity? = values().firstOrNull { it.id == id }
    }
}
