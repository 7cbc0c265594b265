/*
 * Keeps a paged list of footprints in one list that the adapter, load and onRefresh all share.
 * load asks for the next page and sends the ids already held. onRefresh asks for the difference
 * and puts each changed entry at its given position. Both end in applyChanges, which drops ids,
 * updates times, reorders and redraws. pulls counts refreshes, so a page request started before a
 * pull discards its answer. A tap opens the profile, and a block reported from that profile
 * removes the user.
 */
package net.garvilin.app.ontime.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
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
import net.garvilin.app.ontime.model.entity.Footprint
import net.garvilin.app.ontime.model.net.FootprintClient
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.base.FragmentBase
import net.garvilin.app.ontime.ui.view.CircleImageView

/**
 * 足あとリスト / 下端で続きを読み、引っ張って差分を反映し、タップでプロフィールへ
 */
class FootprintFragment : FragmentBase(), AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private val loadError = "足あとを取得できません"

    private lateinit var client: FootprintClient
    private lateinit var srReload: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: ArrayAdapter<Footprint>
    private val list = ArrayList<Footprint>()
    /**
     * True from sending a page request until its answer arrives, so the many onScroll calls while
     * waiting send no duplicate request.
     */
    private var isLoading = false
    /**
     * Set from each accepted page: a page with no footprints turns it false and load stops asking.
     */
    private var hasMore = true
    /**
     * Incremented by each onRefresh; load captures it when sending and compares it when the answer
     * comes.
     */
    private var pulls = 0

    /**
     * Resolved on each use through requireActivity, which throws while the fragment is detached.
     */
    private val screen get() = requireActivity() as ActivityBase

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_chat_footprint, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        client = FootprintClient(myContext.getMyApp())
        srReload = view.findViewById(R.id.srReloadFtpt)
        tvEmpty = view.findViewById(R.id.tvEmptyFtpt)
        srReload.setOnRefreshListener(this)
        adapter = object : ArrayAdapter<Footprint>(myContext, R.layout.row_footprint, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_footprint, parent, false)
                val fp = list[position]
                row.findViewById<CircleImageView>(R.id.civPhotoFtpt).setImageBitmap(fp.photo)
                row.findViewById<TextView>(R.id.tvNameFtpt).text = fp.name
                row.findViewById<TextView>(R.id.tvAgeFtpt).text = "${fp.age}歳"
                row.findViewById<TextView>(R.id.tvSexFtpt).text = fp.sex.text
                row.findViewById<TextView>(R.id.tvPrefFtpt).text = fp.pref
                // The city column follows the viewing user's own cityDisplay setting, not anything
                // on the row.
                row.findViewById<TextView>(R.id.tvCityFtpt).text = if (context.getMyApp().mySelf.cityDisplay) fp.city else ""
                row.findViewById<TextView>(R.id.tvCommentFtpt).text = fp.comment
                row.findViewById<TextView>(R.id.tvPastTimeFtpt).text = fp.time
                return row
            }
        }
        view.findViewById<ListView>(R.id.lvBodyFtpt).apply {
            adapter = this@FootprintFragment.adapter
            onItemClickListener = this@FootprintFragment
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
                override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                    // Asks once the last row is visible, for example first 10 + visible 5 >= total
                    // 15. An empty list gives total 0 and asks nothing here; the first page comes
                    // from the call in onViewCreated.
                    if (total > 0 && first + visible >= total) load()
                }
            })
        }
        load()
    }

    // the next page: the ids already shown go with the request
    fun load() {
        // Each guard returns without a message, so being offline is silent here and a later scroll
        // tries again.
        if (isLoading || !hasMore || screen.isOffline()) return
        isLoading = true
        // Snapshot of the refresh count: if it is 2 here and a pull raises pulls to 3 before the
        // answer, the page is ignored.
        val pull = pulls
        client.pathDefault.httpPost(client.getDefaultParams(list.map { it.id })).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    // a page asked before a pull is older than the pull's answer: the next scroll asks again
                    if (pull == pulls && screen.isResponseNormal(json, loadError)) {
                        val (footprints, illegal, order) = client.parseFootprint(json)
                        // Only an accepted page changes hasMore; a discarded or failed answer
                        // leaves it as it was.
                        hasMore = footprints.isNotEmpty()
                        // Ids already present are skipped, since a refresh may have inserted them
                        // while this page was in flight.
                        list.addAll(footprints.filter { fp -> list.none { it.id == fp.id } })
                        applyChanges(illegal, order)
                    }
                }
                is Result.Failure -> screen.showServerError(loadError)
            }
            // Cleared after every answer, including discarded and failed ones, so the next scroll
            // at the end can ask again.
            isLoading = false
        }
    }

    override fun onRefresh() {
        // Offline, no answer will come, so the spinner has to be stopped here.
        if (screen.isOffline()) { srReload.isRefreshing = false; return }
        // Raised before sending, so any page request already in flight will discard its answer.
        pulls++
        client.pathDiff.httpPost(client.getDifferenceParams(list.map { it.id })).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (screen.isResponseNormal(json, loadError)) {
                        val (footprints, illegal, order) = client.parseDifference(json)
                        // Positions are applied in ascending order, so each one is an index in the
                        // final list. For (0,A) and (2,B), A goes to index 0, then B to index 2. A
                        // position past the end, such as 9 in a list of 3, is clamped to 3 and
                        // appends.
                        for ((position, fp) in footprints.sortedBy { it.first }) {
                            // Removing the old copy first moves an updated entry instead of
                            // listing it twice.
                            list.removeAll { it.id == fp.id }
                            list.add(position.coerceIn(0, list.size), fp)
                        }
                        applyChanges(illegal, order)
                    }
                }
                is Result.Failure -> screen.showServerError(loadError)
            }
            // The spinner stops after any answer, successful or not.
            srReload.isRefreshing = false
        }
    }

    // illegal ids dropped; the order list gives the order and the times of the ids it names
    private fun applyChanges(illegal: List<Long>, order: List<Pair<Long, String>>) {
        list.removeAll { it.id in illegal }
        // Maps each id to its index in order; for example order [(7,t1),(3,t2)] gives 7→0 and 3→1.
        val rank = order.withIndex().associate { (i, entry) -> entry.first to i }
        // Only ids present in the list get a new time; ids in order that are not in the list are
        // ignored.
        order.forEach { (id, time) -> list.find { it.id == id }?.time = time }
        // Unranked ids get Int.MAX_VALUE and go after the ranked ones in their existing order,
        // because sortBy is stable. For example [5,3,7] with order [7,3] becomes [7,3,5].
        list.sortBy { rank[it.id] ?: Int.MAX_VALUE }
        adapter.notifyDataSetChanged()
        tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val target = list[position].id
        openProfile(client.pathConsume, client.getConsumeParams(target), target)
    }

    override fun onBlocked(target: Long) {
        // Passes the blocked id as illegal with an empty order; every id then ranks the same, so
        // the stable sort keeps the current order.
        applyChanges(listOf(target), emptyList())
    }
}
