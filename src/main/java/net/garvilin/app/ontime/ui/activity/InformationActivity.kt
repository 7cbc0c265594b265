/*
 * Shows a list of notices that is fetched once, when the screen is created. onCreate builds an
 * adapter over the `list` field and then, if the device is online, posts the default request. On a
 * normal response it replaces the list contents in place and tells the adapter to redraw. Each row
 * shows the time and title as text and renders the body as HTML in a WebView. The empty label is
 * set after every finished request, whether it succeeded or failed.
 */
package net.garvilin.app.ontime.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.entity.Information
import net.garvilin.app.ontime.model.net.InformationClient
import net.garvilin.app.ontime.ui.base.ActivityBase

/**
 * お知らせ一覧 / 時刻、タイトル、本文
 */
class InformationActivity : ActivityBase() {
    private val loadError = "お知らせを取得できません"

    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackInfo) }
    private val lvBody by lazy { findViewById<ListView>(R.id.lvBodyInfo) }
    private val tvEmpty by lazy { findViewById<TextView>(R.id.tvEmptyInfo) }

    /**
     * This cast works only after onCreate has replaced the plain ApiClientBase that ActivityBase
     * assigns.
     */
    private val client get() = clientBase as InformationClient
    /**
     * The adapter wraps this same list object, so later changes clear and refill it rather than
     * swap it out.
     */
    private val list = ArrayList<Information>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)
        // Must come after super.onCreate, which first assigns a plain ApiClientBase; this replaces
        // it so the client cast succeeds.
        clientBase = InformationClient(getMyApp())
        ibBack.setOnClickListener(this)
        lvBody.adapter = object : ArrayAdapter<Information>(this, R.layout.row_information, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused, and every field below is rebound so it never keeps the
                // previous notice's content.
                val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_information, parent, false)
                view.findViewById<TextView>(R.id.tvTimeInfo).text = list[position].time
                view.findViewById<TextView>(R.id.tvTitleInfo).text = list[position].title
                // The body string is treated as HTML, using the mime type and encoding from
                // ActivityBase, with no base URL.
                view.findViewById<WebView>(R.id.wvBodyInfo).loadDataWithBaseURL(null, list[position].body, htmlMimeType, htmlEncoding, null)
                return view
            }
        }
        // Offline: the offline screen opens, no request is made and the list stays empty.
        if (isOffline()) { showOffline(); return }
        showLoading()
        client.pathDefault.httpPost(client.getDefaultParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    // When the response is not normal, isResponseNormal reports loadError and the
                    // list is left as it was.
                    if (isResponseNormal(json, loadError)) {
                        list.clear()
                        list.addAll(client.parseInformation(json))
                        (lvBody.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                    }
                }
                is Result.Failure -> showServerError(loadError)
            }
            // Runs on success, abnormal response and failure alike, so an empty or unloaded list
            // always shows the empty label.
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            loading.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        getMyApp().topActivity = this
    }
}
