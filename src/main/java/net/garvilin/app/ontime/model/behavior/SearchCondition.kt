/*
 * Holds the detailed-search condition and copies it to and from preferences, one key per field.
 * save writes each field, with appeal flattened to text by appealText. load reads every key back,
 * using OPTION_BLANK or false as defaults, and rebuilds the appeal map from that text.
 */
package net.garvilin.app.ontime.model.behavior

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.Constants
import net.garvilin.app.ontime.R

/**
 * 詳細検索の条件 / 未指定はOPTION_BLANK、appealはカテゴリと項目の値の組
 */
class SearchCondition(
    var ageFrom: Int = Constants.OPTION_BLANK,
    var ageTo: Int = Constants.OPTION_BLANK,
    var area: Int = Constants.OPTION_BLANK,
    var sex: Int = Constants.OPTION_BLANK,
    var photo: Int = Constants.OPTION_BLANK,
    var active: Boolean = false,
    val appeal: MutableMap<Int, Int> = mutableMapOf(),
) {
    // appeal as "category:value,..." (preferences and the search request)
    val appealText: String get() = appeal.entries.joinToString(",") { "${it.key}:${it.value}" }

    // save to preferences
    fun save(app: AppCommon) {
        app.savePrefAs(app.getString(R.string.search_age_from), ageFrom)
        app.savePrefAs(app.getString(R.string.search_age_to), ageTo)
        app.savePrefAs(app.getString(R.string.search_area), area)
        app.savePrefAs(app.getString(R.string.search_sex), sex)
        app.savePrefAs(app.getString(R.string.search_photo), photo)
        app.savePrefAs(app.getString(R.string.search_active), active)
        // For appeal {3=5, 7=2} the saved text is "3:5,7:2".
        app.savePrefAs(app.getString(R.string.search_appeal), appealText)
    }

    /**
     * load splits the saved appeal text on commas, drops empty pieces and maps each "a:b" to a=b,
     * so "3:5,7:2" gives {3=5, 7=2} and nothing saved gives an empty map. A repeated category
     * keeps its last value, and a non-numeric part throws NumberFormatException.
     */
    companion object {
        // read back from preferences
        fun load(app: AppCommon): SearchCondition = SearchCondition(
            app.loadPrefAs(app.getString(R.string.search_age_from), Constants.OPTION_BLANK),
            app.loadPrefAs(app.getString(R.string.search_age_to), Constants.OPTION_BLANK),
            app.loadPrefAs(app.getString(R.string.search_area), Constants.OPTION_BLANK),
            app.loadPrefAs(app.getString(R.string.search_sex), Constants.OPTION_BLANK),
            app.loadPrefAs(app.getString(R.string.search_photo), Constants.OPTION_BLANK),
            app.loadPrefAs(app.getString(R.string.search_active), false),
            app.loadPrefAs(app.getString(R.string.search_appeal), "").split(",").filter { it.isNotEmpty() }
                .associate { it.substringBefore(":").toInt() to it.substringAfter(":").toInt() }.toMutableMap()
        )
    }
}
