/*
 * Shows a detailed search form of five spinners (age from, age to, area, sex, photo) and a list of
 * appeal categories, each with its own selectable value. Every spinner list starts with an
 * OPTION_BLANK entry, so index 0 means "no condition". setCondition loads the area options, appeal
 * categories and a saved SearchCondition into the form, createCondition copies the form back into
 * a SearchCondition, and resetCondition returns every control to blank. All views are bound in
 * onViewCreated, so these three methods work only after it has run; before that the lateinit
 * fields throw.
 */
package net.garvilin.app.ontime.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.Spinner

import net.garvilin.app.ontime.Constants
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.enumerate.UserSex
import net.garvilin.app.ontime.model.behavior.SearchCondition
import net.garvilin.app.ontime.model.entity.Appeal
import net.garvilin.app.ontime.ui.base.FragmentBase
import net.garvilin.app.ontime.ui.util.Option
import net.garvilin.app.ontime.ui.util.SearchAppealAdapter
import net.garvilin.app.ontime.ui.util.SelectAdapter
import net.garvilin.app.ontime.ui.view.NoScrollListView

class SearchDetailFragment : FragmentBase() {

    private lateinit var svBody: ScrollView

    /**
     * Kept as a field because setCondition refills this list in place after the area spinner is
     * built; until then it holds only the OPTION_BLANK entry.
     */
    private lateinit var areaList: ArrayList<Option>
    private lateinit var spAgeFrom: Spinner
    private lateinit var spAgeTo: Spinner
    private lateinit var spArea: Spinner
    private lateinit var spSex: Spinner
    private lateinit var spPhoto: Spinner
    private lateinit var btClear: Button
    private lateinit var btExec: Button
    private lateinit var nslvAppeal: NoScrollListView

    private lateinit var adapter: SearchAppealAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        svBody = view.findViewById(R.id.svBodySchDtl)

        // 年齢
        val ageFromList = arrayListOf(Option(Constants.OPTION_BLANK, ""))
        val ageToList = arrayListOf(Option(Constants.OPTION_BLANK, ""))
        // The range 18..99 is inclusive, giving 82 ages plus the blank, so 83 items: index 0 is
        // blank, index 1 is 18 and index 3 is 20.
        for (age in 18..99) {
            ageFromList.add(Option(age, "${age}歳"))
            ageToList.add(Option(age, "${age}歳"))
        }
        spAgeFrom = view.findViewById(R.id.spAgeFromSchDtl)
        spAgeFrom.adapter = SelectAdapter(myContext, android.R.layout.simple_spinner_item, ageFromList).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        spAgeTo = view.findViewById(R.id.spAgeToSchDtl)
        spAgeTo.adapter = SelectAdapter(myContext, android.R.layout.simple_spinner_item, ageToList).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // 地域
        areaList = arrayListOf(Option(Constants.OPTION_BLANK, ""))

        spArea = view.findViewById(R.id.spAreaSchDtl)
        spArea.adapter = SelectAdapter(myContext, android.R.layout.simple_spinner_item, areaList).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // 性別
        val sexList = arrayListOf(Option(Constants.OPTION_BLANK, ""))
        for (e in UserSex.values()) sexList.add(Option(e.id, e.text))

        spSex = view.findViewById(R.id.spSexSchDtl)
        spSex.adapter = SelectAdapter(myContext, android.R.layout.simple_spinner_item, sexList).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // 写真
        val photoList = arrayListOf(Option(Constants.OPTION_BLANK, ""), Option(1, "有り"), Option(0, "無し"))
        spPhoto = view.findViewById(R.id.spPhotoSchDtl)
        spPhoto.adapter = SelectAdapter(myContext, android.R.layout.simple_spinner_item, photoList).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // 条件クリアボタン
        btClear = view.findViewById(R.id.btClearSchDtl)
        // The cast fails with an exception unless this fragment is hosted as a child of
        // SearchFragment, which handles both button clicks.
        btClear.setOnClickListener(parentFragment as SearchFragment)

        // 検索実行ボタン
        btExec = view.findViewById(R.id.btExecSchDtl)
        btExec.setOnClickListener(parentFragment as SearchFragment)

        // こだわり条件アダプタ
        adapter = SearchAppealAdapter(myContext, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item, ArrayList())

        // こだわり条件
        nslvAppeal = view.findViewById(R.id.nslvAppealSchDtl)
        nslvAppeal.adapter = adapter
    }

    fun setCondition(area: ArrayList<Option>, appeal: ArrayList<Appeal>, sc: SearchCondition) {
        // Each loop below is a linear search for the Option whose value equals the saved one. For
        // example, sc.ageFrom = 20 selects index 3. If no value matches, the current selection is
        // left unchanged.
        for (s in 0 until spAgeFrom.adapter.count) {
            val item = spAgeFrom.adapter.getItem(s) as Option
            if (item.value == sc.ageFrom) {
                spAgeFrom.setSelection(s)
                break
            }
        }

        for (s in 0 until spAgeTo.adapter.count) {
            val item = spAgeTo.adapter.getItem(s) as Option
            if (item.value == sc.ageTo) {
                spAgeTo.setSelection(s)
                break
            }
        }

        // Drops the previously loaded areas but keeps the OPTION_BLANK entry, so calling this again
        // does not duplicate areas.
        areaList.removeAll { it.value != Constants.OPTION_BLANK }
        areaList.addAll(area)
        (spArea.adapter as SelectAdapter).notifyDataSetChanged()
        // Runs after the area list is refilled, so the saved area can match one of the newly added
        // entries.
        for (s in 0 until spArea.adapter.count) {
            val item = spArea.adapter.getItem(s) as Option
            if (item.value == sc.area) {
                spArea.setSelection(s)
                break
            }
        }

        for (s in 0 until spSex.adapter.count) {
            val item = spSex.adapter.getItem(s) as Option
            if (item.value == sc.sex) {
                spSex.setSelection(s)
                break
            }
        }

        for (s in 0 until spPhoto.adapter.count) {
            val item = spPhoto.adapter.getItem(s) as Option
            if (item.value == sc.photo) {
                spPhoto.setSelection(s)
                break
            }
        }

        // For each category, the saved entry with the same key sets selected only if its value is
        // one of that category's items. A category with no saved entry, or one whose saved value
        // is not among its items, keeps whatever selected value it already had.
        for (a in appeal) for (b in sc.appeal) {
            if (a.category == b.key) {
                for (f in a.items) {
                    if (f.value == b.value) {
                        a.selected = b.value
                        break
                    }
                }
            }
        }

        // Replaces the adapter's contents rather than adding to them, so repeated calls do not
        // duplicate categories.
        adapter.myList.clear()
        adapter.myList.addAll(appeal)
        adapter.notifyDataSetChanged()
    }

    /**
     * Fills in and returns the same sc instance. Unset spinners give OPTION_BLANK.
     */
    fun createCondition(sc: SearchCondition): SearchCondition {
        // The selectedItem casts rely on each spinner list holding at least the blank entry, which
        // onViewCreated guarantees.
        sc.ageFrom = (spAgeFrom.selectedItem as Option).value
        sc.ageTo = (spAgeTo.selectedItem as Option).value
        sc.area = (spArea.selectedItem as Option).value
        sc.sex = (spSex.selectedItem as Option).value
        sc.photo = (spPhoto.selectedItem as Option).value

        for (a in adapter.myList) {
            // Writes every category, so unselected ones are stored as OPTION_BLANK rather than left out.
            sc.appeal[a.category] = a.selected
        }

        return sc
    }

    /**
     * Index 0 is the OPTION_BLANK entry in every spinner list, so selecting it clears each
     * condition. The loaded area options stay in the list.
     */
    fun resetCondition() {
        spAgeFrom.setSelection(0)
        spAgeTo.setSelection(0)
        spArea.setSelection(0)
        spSex.setSelection(0)
        spPhoto.setSelection(0)
        // Clears the appeal selections in place; notifyDataSetChanged then redraws the list with
        // the blank values.
        for (appeal in adapter.myList) appeal.selected = Constants.OPTION_BLANK
        adapter.notifyDataSetChanged()
    }

}
