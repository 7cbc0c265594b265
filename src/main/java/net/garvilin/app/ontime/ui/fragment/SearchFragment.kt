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
import net.garvilin.app.ontime.showToast
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.base.FragmentBase

/**
 * 検索 / 詳細検索フォームを子に持ち、その実行とクリアを受ける
 */
class SearchFragment : FragmentBase(), View.OnClickListener {
    private val loadError = "検索条件を取得できません"

    private val detail get() = childFragmentManager.findFragmentById(R.id.vpBodySch) as SearchDetailFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) childFragmentManager.beginTransaction().replace(R.id.vpBodySch, SearchDetailFragment()).commit()
        val screen = requireActivity() as ActivityBase
        if (screen.isOffline()) return
        val client = SearchClient(myContext.getMyApp())
        client.pathDetail.httpPost(client.getDetailParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (screen.isResponseNormal(json, loadError) && isAdded) {
                        detail.setCondition(client.parseArea(json), client.parseAppeal(json), SearchCondition.load(myContext.getMyApp()))
                    }
                }
                is Result.Failure -> screen.showServerError(loadError)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btExecSchDtl -> {
                detail.createCondition(SearchCondition.load(myContext.getMyApp())).apply { active = true }.save(myContext.getMyApp())
                myContext.showToast("検索条件を保存しました", false)
            }
            R.id.btClearSchDtl -> detail.resetCondition()
        }
    }
}
