/*
 * Shows the server's help page in a WebView through a PageClient, using ActivityBase's loadPage
 * with a fixed error text; the back button goes to the shared click handling.
 */
package net.garvilin.app.ontime.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageButton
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

    /**
     * Valid only after onCreate sets clientBase, which has to come before loadPage.
     */
    private val client get() = clientBase as PageClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        clientBase = PageClient(getMyApp())
        ibBack.setOnClickListener(this)
        loadPage(client, client.pathHelp, wvBody, pageError)
    }

    override fun onResume() {
        super.onResume()
        // Set on each resume as the app's top activity.
        getMyApp().topActivity = this
    }
}
