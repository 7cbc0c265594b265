package net.garvilin.app.ontime.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageButton
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.net.PageClient
import net.garvilin.app.ontime.ui.base.ActivityBase

/**
 * ヘルプ画面 / サーバのページを表示する
 */
class HelpActivity : ActivityBase() {
    private val pageError = "ヘルプを取得できません"

    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackHelp) }
    private val wvBody by lazy { findViewById<WebView>(R.id.wvBodyHelp) }

    private val client get() = clientBase as PageClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        clientBase = PageClient(getMyApp())
        ibBack.setOnClickListener(this)
        if (isOffline()) { showOffline(); return }
        showLoading()
        client.pathHelp.httpPost(client.getPageParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (isResponseNormal(json, pageError)) {
                        client.parsePageCode(json)?.let { wvBody.loadDataWithBaseURL(null, it, htmlMimeType, htmlEncoding, null) }
                    }
                }
                is Result.Failure -> showServerError(pageError)
            }
            loading.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        getMyApp().topActivity = this
    }
}
