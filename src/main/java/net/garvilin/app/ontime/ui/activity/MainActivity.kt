/*
 * Hosts the footer-switched fragments and a pop-up menu, and refreshes the top data on every
 * resume. onCreate wires the clicks and places MypageFragment only on a fresh start. It then runs
 * any notification action saved earlier. onResume posts the main request with the isLogin flag. A
 * normal response updates the badges from counts kept on the app object and chains the bonus
 * dialogs. onClick shows or hides the menu first, then either swaps the content fragment or opens
 * another activity with a slide-in.
 */
package net.garvilin.app.ontime.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.enumerate.FcmAction
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.entity.ImageDialogData
import net.garvilin.app.ontime.model.net.MainClient
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.fragment.FootprintFragment
import net.garvilin.app.ontime.ui.fragment.ImageDialog
import net.garvilin.app.ontime.ui.fragment.MypageFragment
import net.garvilin.app.ontime.ui.fragment.SearchFragment

/**
 * メイン画面 / フッタで検索、足あと、マイページを切り替え、メニューから各画面へ
 */
class MainActivity : ActivityBase() {
    private val loadError = "トップデータを取得できません"

    private val ibSearch by lazy { findViewById<ImageButton>(R.id.ibSearchMain) }
    private val ibChat by lazy { findViewById<ImageButton>(R.id.ibChatMain) }
    private val ibMypage by lazy { findViewById<ImageButton>(R.id.ibMypageMain) }
    private val ibMenu by lazy { findViewById<ImageButton>(R.id.ibMenuMain) }
    private val ivNewer by lazy { findViewById<ImageView>(R.id.ivNewerMain) }
    private val tvUnread by lazy { findViewById<TextView>(R.id.tvUnreadMain) }
    private val vMenu by lazy { findViewById<View>(R.id.clContainerMenu) }
    private val tvInfo by lazy { findViewById<TextView>(R.id.tvInfoMenu) }
    private val tvFunction by lazy { findViewById<TextView>(R.id.tvFunctionMenu) }
    private val tvHelp by lazy { findViewById<TextView>(R.id.tvHelpMenu) }

    /**
     * This cast is valid only after onCreate has replaced the plain client from ActivityBase.
     */
    private val client get() = clientBase as MainClient

    // is_login is sent on the first load after launch only
    private var isLogin = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        clientBase = MainClient(getMyApp())
        // All seven views route through onClick below; any id it does not handle falls through to
        // ActivityBase.
        listOf(ibSearch, ibChat, ibMypage, ibMenu, tvInfo, tvFunction, tvHelp).forEach { it.setOnClickListener(this) }
        // A null state means a fresh start; on recreation the fragment manager restores the
        // earlier fragment, so the screen keeps the tab it had.
        if (savedInstanceState == null) showContent(MypageFragment())
        // Runs after the first fragment is placed, so a saved action opens its screen on top of
        // the main one.
        execFcmAction()
    }

    override fun onResume() {
        super.onResume()
        getMyApp().topActivity = this
        // Offline is checked on every resume; the offline screen opens and no request is sent.
        if (isOffline()) { showOffline(); return }
        showLoading()
        client.pathMain.httpPost(client.getDefaultParams(isLogin)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (isResponseNormal(json, loadError)) {
                        // Cleared only after a normal response, so a failed first load sends
                        // is_login again on the next resume.
                        isLogin = false
                        // These parse calls feed the app-level counts; the badge lines below read
                        // getMyApp().newerInfo and unread, not the JSON.
                        client.parseNewerInfo(json)
                        client.parseUnreadCount(json)
                        ivNewer.visibility = if (getMyApp().newerInfo > 0) View.VISIBLE else View.GONE
                        tvUnread.visibility = if (getMyApp().unread > 0) View.VISIBLE else View.GONE
                        tvUnread.text = getMyApp().unread.toString()
                        // listOfNotNull drops absent bonuses and keeps the order registration,
                        // birthday, login; for example, with only a login bonus exactly one dialog
                        // appears.
                        showBonus(listOfNotNull(client.parseRegBonus(json), client.parseBirthBonus(json), client.parseLoginBonus(json)))
                    }
                }
                is Result.Failure -> showServerError(loadError)
            }
            loading.dismiss()
        }
    }

    override fun onClick(v: View?) {
        // The menu becomes visible only when the menu button is tapped while it is hidden. Any
        // other click, including a second tap on the menu button, hides it.
        vMenu.visibility = if (v?.id == R.id.ibMenuMain && vMenu.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        when (v?.id) {
            R.id.ibSearchMain -> showContent(SearchFragment())
            R.id.ibChatMain -> showContent(FootprintFragment())
            R.id.ibMypageMain -> showContent(MypageFragment())
            // The menu button is fully handled by the visibility line above; this empty branch
            // keeps it out of the else branch, which would log it as unknown.
            R.id.ibMenuMain -> {}
            R.id.tvInfoMenu -> open(InformationActivity::class.java)
            R.id.tvFunctionMenu -> open(FunctionActivity::class.java)
            R.id.tvHelpMenu -> open(HelpActivity::class.java)
            else -> super.onClick(v)
        }
    }

    private fun showContent(fragment: Fragment) {
        // Replaces whatever fragment is in flContentMain; the commit is applied asynchronously.
        supportFragmentManager.beginTransaction().replace(R.id.flContentMain, fragment).commit()
    }

    private fun open(activity: Class<*>, target: Long = 0L) {
        // Always puts the target extra, using 0 when none is given; receivers read it through
        // targetId, which also defaults to 0.
        startActivity(Intent(this, activity).putExtra(getString(R.string.intent_target_id), target))
        overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
    }

    // the bonus dialogs one after another
    private fun showBonus(list: List<ImageDialogData>) {
        // Stops the chain once the list is empty; each dialog's close shows the rest through
        // drop(1), so three bonuses give three dialogs in turn.
        if (list.isEmpty()) return
        ImageDialog().apply {
            setDialogParams(list.first())
            onClosed = { showBonus(list.drop(1)) }
        }.show(supportFragmentManager, getString(R.string.dlg_tag_image))
    }

    // the notification action that the splash saved while the app was not running
    private fun execFcmAction() {
        val app = getMyApp()
        // Nothing is pending unless the exec flag was saved as true.
        if (!app.loadPrefAs(getString(R.string.fcm_action_exec), false)) return
        when (FcmAction.fromId(app.loadPrefAs(getString(R.string.fcm_action_id), FcmAction.NONE.id))) {
            FcmAction.INFO_OPEN -> open(InformationActivity::class.java)
            // The message screen opens only for a positive saved target; with 0 nothing opens, but
            // the action is still reset below.
            FcmAction.MSG_OPEN -> app.loadPrefAs(getString(R.string.fcm_target_id), 0L).takeIf { it > 0L }?.let { open(MessageActivity::class.java, it) }
            else -> {}
        }
        // Reset after any action kind, so a saved action runs at most once.
        app.resetFcmAction()
    }
}
