/*
 * Fixes the numeric ids for text and image messages, 1 and 2.
 */
package net.garvilin.app.ontime.enumerate

/**
 * 送信するメッセージの種類
 */
enum class MessageKind(val id: Int) {
    TEXT(1),
    IMAGE(2)
}
