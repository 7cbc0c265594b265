/*
 * Tests dealing with other users: the footprint list and how it refreshes, the circular photo
 * view, browsing a profile with bookmark and favourite, blocking and reporting from the personal
 * settings, and talk threads with text, photo and masked image messages. open builds a screen from
 * an intent carrying the target id and name, and footprints switches the main screen to the
 * footprint tab and waits for a non-empty list. Each test seeds coins, visitors, blocks or
 * messages on the server under its lock, drives the UI, and checks both the screen and the
 * server's records, awaiting anything that arrives asynchronously.
 */
package net.garvilin.app.ontime

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import net.garvilin.app.ontime.model.entity.Footprint
import net.garvilin.app.ontime.model.entity.Message
import net.garvilin.app.ontime.standin.StandInServer
import net.garvilin.app.ontime.ui.activity.BrowseProfileActivity
import net.garvilin.app.ontime.ui.activity.MainActivity
import net.garvilin.app.ontime.ui.activity.MessageActivity
import net.garvilin.app.ontime.ui.activity.PersonalSettingActivity
import net.garvilin.app.ontime.ui.activity.PurchaseActivity
import net.garvilin.app.ontime.ui.fragment.FootprintFragment
import net.garvilin.app.ontime.ui.view.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OtherUsersTest : AppTestBase() {

    /**
     * The target id and name go in as intent_target_id and intent_target_name; the name defaults
     * to empty.
     */
    private fun <T : Activity> open(cls: Class<T>, target: Long, name: String = ""): T =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra(app.getString(R.string.intent_target_id), target)
            .putExtra(app.getString(R.string.intent_target_name), name)).setup().get()

    /**
     * Returns the footprint fragment and its list together, so a test can call onRefresh and also
     * read the adapter.
     */
    private fun footprints(main: MainActivity): Pair<FootprintFragment, ListView> {
        main.findViewById<View>(R.id.ibChatMain).performClick()
        // The list is assigned inside the wait condition, so it is declared lateinit outside it.
        lateinit var list: ListView
        waitFor("footprints") {
            val fragment = main.supportFragmentManager.findFragmentById(R.id.flContentMain) as? FootprintFragment
            // The elvis returns false from the lambda while the fragment or its view is missing,
            // so list is only assigned once the view exists.
            list = fragment?.view?.findViewById(R.id.lvBodyFtpt) ?: return@waitFor false
            list.adapter.count > 0
        }
        // Once the wait ends, the fragment in flContentMain is the footprint one, so the unchecked
        // cast holds.
        return main.supportFragmentManager.findFragmentById(R.id.flContentMain) as FootprintFragment to list
    }

    @Test
    fun footprintListShowsTheVisitorAndATapOpensTheProfile() {
        val me = login()
        val sakura = server.seededUser("さくら")
        // The seeded user is recorded as a visitor, and the balance is set to 10 before the list
        // loads.
        synchronized(server) { me.visitors[sakura.id] = "2026/12/17 09:00"; me.coins = 10 }
        val main = startActivity<MainActivity>()
        val (_, list) = footprints(main)
        assertEquals("さくら", (list.adapter.getItem(0) as Footprint).name)
        // A tap on the first row, with no view passed, must open that visitor's profile with their
        // id.
        list.performItemClick(null, 0, 0)
        val profile = nextScreen(main)
        assertEquals(BrowseProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(sakura.id, profile.getLongExtra(app.getString(R.string.intent_target_id), 0))
        assertEquals(10 + 10 - 5, me.coins) // login bonus, then the browse cost
        // blocked on that profile: the user leaves the list
        shadowOf(main).receiveResult(profile, Activity.RESULT_OK, Intent().putExtra(app.getString(R.string.intent_is_block), true))
        // A RESULT_OK result carrying intent_is_block true removes the visitor from the list,
        // leaving 0 rows.
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun circlePhotoTakesItsImageSizeWhenUnboundedAndDrawsANonBitmapDrawable() {
        // A 20 by 20 bitmap with an UNSPECIFIED measure spec must give a measured size of 20 by
        // 20.
        val photo = CircleImageView(app)
        photo.setImageBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))
        val unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        photo.measure(unbounded, unbounded)
        assertEquals(20 to 20, photo.measuredWidth to photo.measuredHeight)
        // Laid out before drawing so the view has bounds to draw into.
        photo.layout(0, 0, 20, 20)
        // a colour, not a bitmap: drawn without a failure
        photo.setImageDrawable(ColorDrawable(Color.BLUE))
        // The test passes if drawing a ColorDrawable throws nothing; it makes no assertion.
        photo.draw(Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun refreshPlacesNewVisitorsDropsIllegalOnesAndFollowsTheOrder() {
        val me = login()
        val (sakura, yuta, minami) = listOf("さくら", "ゆうた", "みなみ").map { server.seededUser(it) }
        // Two visitors at 09:00 and 10:00; the list shows the newer one first.
        synchronized(server) { me.visitors[sakura.id] = "09:00"; me.visitors[yuta.id] = "10:00" }
        val (fragment, list) = footprints(startActivity())
        assertEquals(listOf("ゆうた", "さくら"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Footprint).name })
        synchronized(server) {
            // The first visitor's visit is replaced with a later time, a third visitor is added
            // and the second is blocked.
            me.visitors.remove(sakura.id); me.visitors[sakura.id] = "11:00"
            me.visitors[minami.id] = "12:00"
            me.blocks.add(yuta.id)
        }
        // Refreshing is called directly as a pull would; the list is updated asynchronously.
        fragment.onRefresh()
        // The wait ends when the newest visitor heads the list.
        waitFor("difference") { list.adapter.count > 0 && (list.adapter.getItem(0) as Footprint).name == "みなみ" }

        // The blocked visitor is gone, and the other two are ordered newest first with their new
        // times.
        assertEquals(listOf("みなみ" to "12:00", "さくら" to "11:00"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Footprint).let { f -> f.name to f.time } })
    }

    @Test
    fun bookmarkAndFavoriteChangeTheServerAndShortCoinsRevert() {
        val me = login()
        val sakura = server.seededUser("さくら")
        val profile = open(BrowseProfileActivity::class.java, sakura.id)
        loaded(profile)
        assertEquals("さくら", profile.findViewById<TextView>(R.id.tvHeaderBwPf).text.toString())
        // Opening the profile records the logged-in user as a visitor on the viewed user.
        assertTrue(me.id in sakura.visitors)
        profile.findViewById<View>(R.id.btBookmarkBwPf).performClick()
        // The bookmark goes through a confirm dialog; accepting it sends the change.
        answerDialog(profile, R.string.dlg_tag_confirm, R.id.btAcceptCnfDlg)
        waitFor("bookmarked") { sakura.id in me.bookmarks }
        loaded(profile)
        // Once the server has the bookmark, the button offers to release it.
        assertEquals(app.getString(R.string.label_release_bookmark_browse_profile), profile.findViewById<Button>(R.id.btBookmarkBwPf).text.toString())

        profile.findViewById<View>(R.id.btFavoriteBwPf).performClick()
        // A denied confirm sends nothing; the second tap is accepted and then hits the coin
        // shortage.
        answerDialog(profile, R.string.dlg_tag_confirm, R.id.btDenyCnfDlg)
        profile.findViewById<View>(R.id.btFavoriteBwPf).performClick()
        answerDialog(profile, R.string.dlg_tag_confirm, R.id.btAcceptCnfDlg)
        assertEquals("推し送信に必要なコインが不足しています", dialogMessage(profile, R.string.dlg_tag_general, R.id.tvMsgGenDlg))
        // The favourite is not added on the server, and the button label stays at its add state.
        assertFalse(sakura.id in me.favorites)
        assertEquals(app.getString(R.string.label_add_favorite_browse_profile), profile.findViewById<Button>(R.id.btFavoriteBwPf).text.toString())
        answerDialog(profile, R.string.dlg_tag_general, R.id.btAcptGenDlg)
        // Accepting the shortage dialog leads to the coin purchase screen.
        assertEquals(PurchaseActivity::class.java.name, nextScreen(profile).component!!.className)
    }

    @Test
    fun blockAndReportFromPersonalSettingReachTheServerAndTheProfile() {
        val me = login()
        val yuta = server.seededUser("ゆうた")
        val profile = open(BrowseProfileActivity::class.java, yuta.id)
        loaded(profile)
        profile.findViewById<View>(R.id.btBlockBwPf).performClick()
        // The block button opens the personal settings for the viewed user.
        val setting = nextActivity(profile) as PersonalSettingActivity
        loaded(setting)
        val report = setting.findViewById<EditText>(R.id.etSnitchPnSt)
        setting.findViewById<View>(R.id.btSnitchPnSt).performClick()
        // An empty report is refused with a dialog, and nothing is sent.
        assertEquals("通報内容を入力してください", dialogMessage(setting, R.string.dlg_tag_general, R.id.tvMsgGenDlg))
        answerDialog(setting, R.string.dlg_tag_general, R.id.btAcptGenDlg)
        // 101 characters is one over the limit of 100 named in the expected message.
        report.setText("x".repeat(101))
        setting.findViewById<View>(R.id.btSnitchPnSt).performClick()
        assertEquals("通報内容は100文字以内で指定してください", dialogMessage(setting, R.string.dlg_tag_general, R.id.tvMsgGenDlg))
        answerDialog(setting, R.string.dlg_tag_general, R.id.btAcptGenDlg)
        // Neither refused report reached the server.
        assertTrue(server.reports.isEmpty())
        report.setText("迷惑行為")
        setting.findViewById<View>(R.id.btSnitchPnSt).performClick()
        waitFor("report") { server.reports.isNotEmpty() }
        loaded(setting)
        // The report is stored as reporter id, reported id and text.
        assertEquals(Triple(me.id, yuta.id, "迷惑行為"), server.reports.single())

        setting.findViewById<SwitchCompat>(R.id.tsBlockPnSt).performClick()
        // Toggling the switch adds the viewed user to the logged-in user's blocks.
        waitFor("blocked") { yuta.id in me.blocks }
        loaded(setting)
        setting.findViewById<View>(R.id.ibBackPnSt).performClick()
        val result = shadowOf(setting)
        // Going back leaves a result with intent_is_block true.
        assertTrue(result.resultIntent.getBooleanExtra(app.getString(R.string.intent_is_block), false))
        // The result is handed to the profile by hand with receiveResult, and the profile then
        // finishes.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, result.resultCode, result.resultIntent)
        assertTrue(profile.isFinishing)
    }

    @Test
    fun talkSendsTextAndPhotoAndShortCoinsShowTheDialog() {
        val me = login()
        val minami = server.seededUser("みなみ")
        // 20 coins, which the sends below use up.
        synchronized(server) { me.coins = 20 }
        val talk = open(MessageActivity::class.java, minami.id)
        waitFor("thread") { talk.findViewById<TextView>(R.id.tvHeaderMsg).text.toString() == "みなみ" }
        talk.findViewById<EditText>(R.id.etTextMsg).setText("はじめまして")
        talk.findViewById<View>(R.id.ibSendMsg).performClick()
        val thread = talk.findViewById<ListView>(R.id.lvBodyMsg)
        // The text is shown as the thread's first entry and stored on the server.
        waitFor("text in thread") { thread.adapter.count == 1 }
        assertEquals("はじめまして", server.messages.single().text)

        val photo = File(app.cacheDir, "photo.jpg")
        // A 40 by 30 JPEG in the cache directory stands as the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        talk.findViewById<View>(R.id.ibImageMsg).performClick()
        val pick = shadowOf(talk).nextStartedActivityForResult
        // The picker request the screen started is answered with the file's Uri.
        shadowOf(talk).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("photo in thread") { thread.adapter.count == 2 }
        assertTrue(server.messages.last().image!!.isNotEmpty())
        // After the text and the photo, the balance has gone from 20 to 0.
        assertEquals(0, me.coins)

        talk.findViewById<EditText>(R.id.etTextMsg).setText("もう一通")
        talk.findViewById<View>(R.id.ibSendMsg).performClick()
        assertEquals("メッセージに必要なコインが不足しています", dialogMessage(talk, R.string.dlg_tag_general, R.id.tvMsgGenDlg))
        // With no coins left, the third send shows the shortage dialog, and the server still holds
        // 2 messages.
        assertEquals(2, server.messages.size)
    }

    @Test
    fun maskedImageIsUnmaskedThenOpensFullSize() {
        val me = login()
        val sakura = server.seededUser("さくら")
        synchronized(server) {
            me.coins = 20
            // An image-only message from the seeded user, with 20 coins to spend on viewing it.
            server.messages.add(StandInServer.Message(500, sakura.id, me.id, null, sakura.photo, "2026/12/17 10:00"))
        }
        val talk = open(MessageActivity::class.java, sakura.id)
        val thread = talk.findViewById<ListView>(R.id.lvBodyMsg)
        waitFor("thread") { thread.adapter.count == 1 }
        // The image starts out masked.
        assertFalse((thread.adapter.getItem(0) as Message).isBrowsable)
        thread.performItemClick(null, 0, 0)
        waitFor("unmasked") { (thread.adapter.getItem(0) as Message).isBrowsable }
        // Unmasking takes the balance from 20 to 0.
        assertEquals(0, me.coins)
        // the reload asks for the image again: the photo itself replaces the grey mask
        waitFor("photo") { (thread.adapter.getItem(0) as Message).body.second?.getPixel(32, 32)?.let { Color.red(it) > 200 } == true }
        thread.performItemClick(null, 0, 0)
        // Tapping an image that is already unmasked opens the full-size screen.
        val full = nextActivity(talk)
        // The full-size image arrives asynchronously, so the test waits for the drawable.
        waitFor("full size") { full.findViewById<ImageView>(R.id.ivTargetBwIg).drawable != null }
    }
}
