/*
 * Shows the terms page through loadPage with PageClient.pathRule. Accept or deny copies the choice
 * onto the MakeProfileActivity recorded as top activity, then closes with a slide-down.
 */
package net.garvilin.app.ontime.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.net.PageClient
import net.garvilin.app.ontime.ui.base.ActivityBase

/**
 * 利用規約の確認 / 同意でプロフィール作成の同意欄と登録ボタンを有効にする
 */
class RuleConfirmActivity : ActivityBase() {
    private val pageError = "利用規約を取得できません"

    private val wvBody by lazy { findViewById<WebView>(R.id.wvBodyRuleConfirm) }
    private val btAccept by lazy { findViewById<Button>(R.id.btAcceptRuleConf) }
    private val btDeny by lazy { findViewById<Button>(R.id.btDenyRuleConf) }

    private val client get() = clientBase as PageClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rule_confirm)
        // Must replace the plain client before loadPage, which is passed the PageClient.
        clientBase = PageClient(getMyApp())
        btAccept.setOnClickListener(this)
        btDeny.setOnClickListener(this)
        loadPage(client, client.pathRule, wvBody, pageError)
    }

    override fun onClick(v: View?) {
        val accept = when (v?.id) {
            R.id.btAcceptRuleConf -> true
            R.id.btDenyRuleConf -> false
            else -> return super.onClick(v)
        }
        // The screen that opened this one is still the top activity.
        (getMyApp().topActivity as? MakeProfileActivity)?.apply {
            // Accepting checks the box and fully enables the register button; denying unchecks it
            // and leaves the button disabled at half opacity. If the top activity is another
            // screen, nothing is changed, but this screen still closes.
            rule.isChecked = accept
            register.isEnabled = accept
            register.alpha = if (accept) 1.0f else 0.5f
        }
        finish()
        overridePendingTransition(R.anim.activity_fix, R.anim.activity_slideout_to_bottom)
    }
}
