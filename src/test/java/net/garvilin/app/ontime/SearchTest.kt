/*
 * The search detail screen is checked for how it saves conditions, shows them again and clears
 * them. It is also checked for which of the server's seeded users each condition finds, and for
 * stored values that match no option. openSearch opens the search tab and waits until the detail
 * page's area spinner holds its four loaded entries. selected reads the text of a spinner's chosen
 * option, which is empty for the first entry.
 */
package net.garvilin.app.ontime

import android.view.View
import android.widget.ListView
import android.widget.Spinner
import net.garvilin.app.ontime.model.behavior.SearchCondition
import net.garvilin.app.ontime.model.entity.SearchUser
import net.garvilin.app.ontime.ui.activity.MainActivity
import net.garvilin.app.ontime.ui.fragment.SearchDetailFragment
import net.garvilin.app.ontime.ui.fragment.SearchFragment
import net.garvilin.app.ontime.ui.util.Option
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest : AppTestBase() {

    private fun openSearch(): Pair<MainActivity, SearchDetailFragment> {
        val main = startActivity<MainActivity>()
        main.findViewById<View>(R.id.ibSearchMain).performClick()
        lateinit var detail: SearchDetailFragment
        waitFor("areas") {
            val search = main.supportFragmentManager.findFragmentById(R.id.flContentMain) as? SearchFragment
            // The fragments exist only once the tab is built, so a missing one returns false and
            // the wait goes on; the last successful pass leaves detail assigned.
            detail = search?.childFragmentManager?.findFragmentById(R.id.vpBodySch) as? SearchDetailFragment ?: return@waitFor false
            detail.view?.findViewById<Spinner>(R.id.spAreaSchDtl)?.adapter?.count == 4
        }
        return main to detail
    }

    private fun SearchDetailFragment.selected(id: Int) = (requireView().findViewById<Spinner>(id).selectedItem as Option).text

    @Test
    fun conditionIsStoredShownAgainAndCleared() {
        login()
        val (main, detail) = openSearch()
        val view = detail.requireView()
        // Positions map to stored values, as the assertion below shows. Age-from 3 gives 20, area
        // 2 and sex 2 each give 2, and the untouched photo spinner stays -1, meaning any.
        view.findViewById<Spinner>(R.id.spAgeFromSchDtl).setSelection(3)
        view.findViewById<Spinner>(R.id.spAreaSchDtl).setSelection(2)
        view.findViewById<Spinner>(R.id.spSexSchDtl).setSelection(2)
        waitFor { true }
        // Row 0 is appeal category 1; position 2 stores 12, while category 2, left alone, stores
        // -1.
        val appealRow = view.findViewById<android.widget.ListView>(R.id.nslvAppealSchDtl).adapter.getView(0, null, null)
        appealRow.findViewById<Spinner>(R.id.spAplItemSchDtl).setSelection(2)
        view.findViewById<View>(R.id.btExecSchDtl).performClick()
        val stored = SearchCondition.load(app)
        assertEquals(listOf(20, 2, 2, -1), listOf(stored.ageFrom, stored.area, stored.sex, stored.photo))
        assertEquals(mapOf(1 to 12, 2 to -1), stored.appeal)

        // Leaving for the chat tab and reopening search builds a new detail page, which must read
        // the saved condition back.
        main.findViewById<View>(R.id.ibChatMain).performClick()
        val (_, again) = openSearch()
        assertEquals(listOf("20歳", "関西", "女性"), listOf(R.id.spAgeFromSchDtl, R.id.spAreaSchDtl, R.id.spSexSchDtl).map { again.selected(it) })
        again.requireView().findViewById<View>(R.id.btClearSchDtl).performClick()
        waitFor { true }
        assertEquals(listOf("", "", ""), listOf(R.id.spAgeFromSchDtl, R.id.spAreaSchDtl, R.id.spSexSchDtl).map { again.selected(it) })
    }

    @Test
    fun execShowsTheUsersFoundForEachConditionAndATapOpensTheProfile() {
        val me = login()
        // The server answers each request inside synchronized(this), so changing coins under the
        // same lock keeps this write from racing a request.
        synchronized(server) { me.coins = 10 }
        val (main, detail) = openSearch()
        val search = main.supportFragmentManager.findFragmentById(R.id.flContentMain) as SearchFragment
        val view = search.requireView()
        val results = view.findViewById<ListView>(R.id.lvBodySchNml)
        fun found() = (0 until results.adapter.count).map { (results.adapter.getItem(it) as SearchUser).name }.sorted()
        // With no condition the server returns every registered, active user except the caller and
        // those it blocked, here the three seeded users.
        waitFor("no condition: everyone else") { found() == listOf("さくら", "みなみ", "ゆうた").sorted() }
        assertEquals(View.GONE, view.findViewById<View>(R.id.ivDetailActiveSch).visibility)

        fun exec(spinner: Int, position: Int, expected: List<String>) {
            view.findViewById<View>(R.id.tiDetailSch).performClick()
            // Clearing before each run keeps only one condition in force.
            detail.requireView().findViewById<View>(R.id.btClearSchDtl).performClick()
            detail.requireView().findViewById<Spinner>(spinner).setSelection(position)
            detail.requireView().findViewById<View>(R.id.btExecSchDtl).performClick()
            waitFor("found $expected") { found() == expected.sorted() && results.isShown }
        }
        exec(R.id.spSexSchDtl, 2, listOf("さくら", "みなみ"))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ivDetailActiveSch).visibility)
        // Area position 2 is 関西, which matches only ゆうた's prefecture.
        exec(R.id.spAreaSchDtl, 2, listOf("ゆうた"))
        results.performItemClick(null, 0, 0)
        assertEquals(server.seededUser("ゆうた").id, nextScreen(main).getLongExtra(app.getString(R.string.intent_target_id), 0))
        // Photo position 2 finds nobody, as every seeded user has a photo, and the empty-list view
        // shows instead.
        exec(R.id.spPhotoSchDtl, 2, emptyList())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tvEmptySchNml).visibility)
    }

    @Test
    fun storedValueMatchingNoOptionLeavesTheSpinnerAsItWas() {
        login()
        SearchCondition(ageFrom = 150, area = 42).save(app)
        val (_, detail) = openSearch()
        assertEquals("", detail.selected(R.id.spAgeFromSchDtl))
        assertEquals("", detail.selected(R.id.spAreaSchDtl))
    }
}
