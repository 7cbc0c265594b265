/*
 * Lists the users found for the saved search condition. search runs on creation, on pull and when
 * the parent calls it. Each call takes a number, and only the answer to the latest call replaces
 * the list. Any answer stops the refresh spinner. A tap goes through openProfile, and a block
 * reported back removes that user from the list.
 */
package net.garvilin.app.ontime.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.behavior.SearchCondition
import net.garvilin.app.ontime.model.entity.SearchUser
import net.garvilin.app.ontime.model.net.SearchClient
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.base.FragmentBase
import net.garvilin.app.ontime.ui.view.CircleImageView

/**
 * 検索結果 / 保存した条件が有効ならその条件で探し、引っ張って再検索し、タップでプロフィールへ
 */
class SearchNormalFragment : FragmentBase(), AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private val loadError = "検索結果を取得できません"

    private lateinit var client: SearchClient
    private lateinit var srReload: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: ArrayAdapter<SearchUser>
    private val list = ArrayList<SearchUser>()
    /**
     * Count of searches started; each request remembers the value it was sent with.
     */
    private var searches = 0

    /**
     * Resolved through requireActivity on each use, which throws while detached; the search
     * callback checks isAdded before this is used.
     */
    private val screen get() = requireActivity() as ActivityBase

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_search_normal, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        client = SearchClient(myContext.getMyApp())
        srReload = view.findViewById(R.id.srReloadSchNml)
        tvEmpty = view.findViewById(R.id.tvEmptySchNml)
        srReload.setOnRefreshListener(this)
        adapter = object : ArrayAdapter<SearchUser>(myContext, R.layout.row_search_normal, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_search_normal, parent, false)
                val user = list[position]
                row.findViewById<CircleImageView>(R.id.civPhotoSchNml).setImageBitmap(user.photo)
                row.findViewById<TextView>(R.id.tvNameSchNml).text = user.name
                row.findViewById<TextView>(R.id.tvAgeSchNml).text = "${user.age}歳"
                row.findViewById<TextView>(R.id.tvSexSchNml).text = user.sex.text
                row.findViewById<TextView>(R.id.tvPrefSchNml).text = user.pref
                // The city column follows the viewing user's own cityDisplay setting.
                row.findViewById<TextView>(R.id.tvCitySchNml).text = if (context.getMyApp().mySelf.cityDisplay) user.city else ""
                row.findViewById<TextView>(R.id.tvCommentSchNml).text = user.comment
                return row
            }
        }
        view.findViewById<ListView>(R.id.lvBodySchNml).apply {
            adapter = this@SearchNormalFragment.adapter
            onItemClickListener = this@SearchNormalFragment
        }
        search()
    }

    // the users found for the saved condition; an answer to an older search is dropped
    fun search() {
        // Offline, the spinner is stopped and the current list stays as it is.
        if (screen.isOffline()) { srReload.isRefreshing = false; return }
        // Pre-increment: the first search is 1. If a second search starts before the first answer
        // arrives, searches is 2 and the answer asked as 1 is dropped.
        val asked = ++searches
        // The condition is read when the request is sent, so a condition saved later needs a new
        // search.
        client.pathDefault.httpPost(client.getDefaultParams(SearchCondition.load(myContext.getMyApp()))).responseJson { _, _, result ->
            if (!isAdded) return@responseJson
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    // A stale answer is dropped before it is checked, so it shows no error for a
                    // bad response.
                    if (asked == searches && screen.isResponseNormal(json, loadError)) {
                        // Each accepted answer replaces the whole list; there is no paging here.
                        list.clear()
                        list.addAll(client.parseSearch(json))
                        showList()
                    }
                }
                is Result.Failure -> screen.showServerError(loadError)
            }
            // This also runs for stale answers, so the spinner can stop while a newer search is
            // still in flight.
            srReload.isRefreshing = false
        }
    }

    /**
     * A pull runs the same search as the first load.
     */
    override fun onRefresh() = search()

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val target = list[position].id
        openProfile(client.pathConsume, client.getConsumeParams(target), target)
    }

    override fun onBlocked(target: Long) {
        // Removes every row with that id, then redraws and updates the empty text.
        list.removeAll { it.id == target }
        showList()
    }

    private fun showList() {
        adapter.notifyDataSetChanged()
        tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }
}
