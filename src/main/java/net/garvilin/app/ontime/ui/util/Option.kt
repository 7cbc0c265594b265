/*
 * A spinner choice pairs a value with its label; toString returns the label, which ArrayAdapter
 * displays.
 */
package net.garvilin.app.ontime.ui.util

/**
 * スピナーの選択肢 / 表示はtext
 */
data class Option(val value: Int, val text: String) {
    override fun toString(): String = text
}
