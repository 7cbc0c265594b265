/*
 * Hosts two child fragments in one container, the results and the detail form, and switches
 * between them by show and hide, so both keep their views and state. On creation it fetches the
 * areas and appeal categories and passes them, with the saved condition, to the form. onClick
 * handles the two tabs and the form's execute and clear button ids. Execute saves the form's
 * condition as active, returns to the results tab and searches again.
 */
package net.garvilin.app.ontime.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.behavior.SearchCondition
import net.garvilin.app.ontime.model.net.SearchClient
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.base.FragmentBase

/**
 * 検索 / 検索結果と詳細検索フォームをタブで切り替え、フォームの実行とクリアを受ける
 */
class SearchFragment : FragmentBase(), View.OnClickListener {
    private val loadError = "検索条件を取得できません"
    /**
     * The tags are how both children are found again, including after recreation, when the
     * fragment manager restores them.
     */
    private val tagNormal = "search_normal"
    private val tagDetail = "search_detail"

    /**
     * Looked up on every access; the cast throws when the child is absent, so use these only after
     * onViewCreated has added the children.
     */
    private val normal get() = childFragmentManager.findFragmentByTag(tagNormal) as SearchNormalFragment
    private val detail get() = childFragmentManager.findFragmentByTag(tagDetail) as SearchDetailFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Children are added only on first creation, because after recreation they are restored
        // and adding them again would create duplicates. commitNow lets showTab find them on the
        // next lines.
        if (savedInstanceState == null) childFragmentManager.beginTransaction()
            .add(R.id.vpBodySch, SearchNormalFragment(), tagNormal).add(R.id.vpBodySch, SearchDetailFragment(), tagDetail).commitNow()
        view.findViewById<View>(R.id.tiNormalSch).setOnClickListener(this)
        view.findViewById<View>(R.id.tiDetailSch).setOnClickListener(this)
        // Always opens on the results tab, including after recreation.
        showTab(R.id.tiNormalSch)
        val screen = requireActivity() as ActivityBase
        if (screen.isOffline()) return
        val client = SearchClient(myContext.getMyApp())
        client.pathDetail.httpPost(client.getDetailParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    // isAdded is checked because the answer may arrive after the fragment has
                    // gone, when detail and myContext would throw.
                    if (screen.isResponseNormal(json, loadError) && isAdded) {
                        // The form receives the saved condition so that it can show the current
                        // settings beside the fetched choices.
                        detail.setCondition(client.parseArea(json), client.parseAppeal(json), SearchCondition.load(myContext.getMyApp()))
                    }
                }
                is Result.Failure -> screen.showServerError(loadError)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tiNormalSch, R.id.tiDetailSch -> showTab(v.id)
            R.id.btExecSchDtl -> {
                // The saved condition goes through the form's createCondition, is marked active
                // and is saved, and only then does normal.search read it.
                detail.createCondition(SearchCondition.load(myContext.getMyApp())).apply { active = true }.save(myContext.getMyApp())
                showTab(R.id.tiNormalSch)
                normal.search()
            }
            // Only the form is reset here; nothing is saved.
            R.id.btClearSchDtl -> detail.resetCondition()
        }
    }

    // the results or the form; the mark on the detail tab tells that the saved condition is active
    private fun showTab(id: Int) {
        val view = requireView()
        view.findViewById<View>(R.id.tiNormalSch).isSelected = id == R.id.tiNormalSch
        view.findViewById<View>(R.id.tiDetailSch).isSelected = id == R.id.tiDetailSch
        // The mark is set from the saved condition on every tab switch, so it shows the state
        // after an execute.
        view.findViewById<View>(R.id.ivDetailActiveSch).visibility =
            if (SearchCondition.load(myContext.getMyApp()).active) View.VISIBLE else View.GONE
        // Uses commit, not commitNow, so the switch is applied asynchronously after this call.
        childFragmentManager.beginTransaction().apply { if (id == R.id.tiNormalSch) show(normal).hide(detail) else show(detail).hide(normal) }.commit()
    }
}
