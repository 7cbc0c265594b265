/*
 * Fetches one message's image from the server through a MessageClient and shows it full size, with
 * a loading dialog while the request runs. The message id comes in through the intent. When
 * offline, nothing is fetched and only the close button works.
 */
package net.garvilin.app.ontime.ui.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.net.MessageClient
import net.garvilin.app.ontime.ui.base.ActivityBase

/**
 * メッセージの画像を元の大きさで表示する
 */
class BrowseImageActivity : ActivityBase() {
    private val imageError = "画像を取得できません"

    private val ivTarget by lazy { findViewById<ImageView>(R.id.ivTargetBwIg) }
    private val btClose by lazy { findViewById<Button>(R.id.btCloseBwIg) }

    /**
     * The cast holds only after onCreate sets clientBase.
     */
    private val client get() = clientBase as MessageClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse_image)
        clientBase = MessageClient(getMyApp())
        // Set before the offline check, so the screen can still be closed while offline.
        btClose.setOnClickListener { finish() }
        if (isOffline()) { showOffline(); return }
        // Without the extra, id 0 is requested.
        val msgId = intent.getLongExtra(getString(R.string.intent_msg_id), 0L)
        showLoading()
        client.pathBrowseImage.httpPost(client.getBrowseImageParams(msgId)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (isResponseNormal(json, imageError)) ivTarget.setImageBitmap(client.parseBrowseImage(json))
                }
                is Result.Failure -> showServerError(imageError)
            }
            // Dismissed after success, error reply or failure alike.
            loading.dismiss()
        }
    }
}
