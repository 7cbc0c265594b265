/*
 * Lets the user turn message push notifications on or off and opens the device-change screen. The
 * switch mirrors mySelf.msgPush, which changes only after the server accepts a FunctionClient
 * request; the new value is then saved locally.
 */
package net.garvilin.app.ontime.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.net.FunctionClient
import net.garvilin.app.ontime.ui.base.ActivityBase

/**
 * 機能設定 / メッセージのプッシュ通知と機種変更
 */
class FunctionActivity : ActivityBase() {
    private val pushError = "プッシュ通知を設定できません"

    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackFunc) }
    private val tsMsgPush by lazy { findViewById<SwitchCompat>(R.id.tsMsgPushFunc) }
    private val tvModelChange by lazy { findViewById<TextView>(R.id.tvMdlChgNameFunc) }

    /**
     * Valid only after onCreate sets clientBase.
     */
    private val client get() = clientBase as FunctionClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_function)
        clientBase = FunctionClient(getMyApp())
        ibBack.setOnClickListener(this)
        tsMsgPush.setOnClickListener(this)
        tvModelChange.setOnClickListener(this)
        // Starts from the stored setting.
        tsMsgPush.isChecked = getMyApp().mySelf.msgPush
    }

    override fun onResume() {
        super.onResume()
        // Set on each resume, so the app sees this screen as the top one.
        getMyApp().topActivity = this
    }

    /**
     * Clicks other than these two, such as the back button, go to ActivityBase.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // The switch has already toggled when the click arrives, so isChecked is the value the
            // user asked for.
            R.id.tsMsgPushFunc -> requestMsgPush(tsMsgPush.isChecked)
            R.id.tvMdlChgNameFunc -> {
                startActivity(Intent(this, ModelChangeActivity::class.java))
                overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
            }
            else -> super.onClick(v)
        }
    }

    // The switch snaps back unless the server took the choice.
    private fun requestMsgPush(isActive: Boolean) {
        // Reset at once to the stored value: with stored off and a tap to on, the switch shows off
        // until the reply, then on if accepted.
        tsMsgPush.isChecked = getMyApp().mySelf.msgPush
        // When offline, the request is skipped and the switch keeps the stored value.
        if (isOffline()) { showOffline(); return }
        showLoading()
        client.pathMsgPush.httpPost(client.getMsgPushParams(isActive)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    if (isResponseNormal(result.value.obj(), pushError)) {
                        getMyApp().mySelf.msgPush = isActive
                        getMyApp().saveMyselfToLocal()
                    }
                }
                is Result.Failure -> showServerError(pushError)
            }
            // Synced again after either outcome, so a failure leaves the old value shown.
            tsMsgPush.isChecked = getMyApp().mySelf.msgPush
            loading.dismiss()
        }
    }
}
