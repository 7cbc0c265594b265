/*
 * Shows the user's page in a WebView with JavaScript on and a JavaScriptBridge added under a name
 * from string resources. When online, it then posts for the page and loads the returned HTML with
 * the screen's MIME type and encoding. Offline it returns early and leaves the WebView empty. A
 * failed or rejected answer goes to the screen's error handling.
 */
package net.garvilin.app.ontime.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.net.JavaScriptBridge
import net.garvilin.app.ontime.model.net.PageClient
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.base.FragmentBase

/**
 * マイページ / サーバのページをJavaScriptブリッジ付きで表示する
 */
class MypageFragment : FragmentBase() {
    private val pageError = "マイページを取得できません"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_mypage, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val screen = requireActivity() as ActivityBase
        val wvBody = view.findViewById<WebView>(R.id.wvBodyMypage)
        wvBody.settings.javaScriptEnabled = true
        // The bridge is added before any content loads, so scripts in the page can reach it under
        // that name from the start.
        wvBody.addJavascriptInterface(JavaScriptBridge(screen), getString(R.string.class_js_bridge))
        // The WebView is set up even offline, but nothing is requested or loaded.
        if (screen.isOffline()) return
        val client = PageClient(myContext.getMyApp())
        client.pathMypage.httpPost(client.getPageParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (screen.isResponseNormal(json, pageError)) {
                        // When parsePageCode returns null nothing is loaded. With a null base URL
                        // the page's relative links have no base to resolve against.
                        client.parsePageCode(json)?.let { wvBody.loadDataWithBaseURL(null, it, screen.htmlMimeType, screen.htmlEncoding, null) }
                    }
                }
                is Result.Failure -> screen.showServerError(pageError)
            }
        }
    }
}
