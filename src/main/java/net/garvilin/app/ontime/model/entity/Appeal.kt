package net.garvilin.app.ontime.model.entity

import net.garvilin.app.ontime.Constants
import net.garvilin.app.ontime.ui.util.Option

/**
 * こだわり条件のカテゴリ / selectedは選ばれた項目の値、未選択はOPTION_BLANK
 */
data class Appeal(val category: Int, val label: String, val items: List<Option>, var selected: Int = Constants.OPTION_BLANK)
