/*
 * Registration and device-change screens are driven against the in-process server through
 * AppTestBase, whose login, select, waitFor and dialog helpers every test uses. openForm gives a
 * form for a serial the server knows but has not registered. errorAfterRegister turns one register
 * click into the text of the dialog it raised, then closes that dialog so the next click starts
 * with none open. The first test fills the form one field at a time, so its assertions also fix
 * the order in which the form checks its inputs. The others check the birth-date spinners, the
 * terms screen's hold on the register button, and the move of an old account to a new serial.
 */
package net.garvilin.app.ontime

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import java.util.Calendar
import net.garvilin.app.ontime.ui.activity.MainActivity
import net.garvilin.app.ontime.ui.activity.MakeProfileActivity
import net.garvilin.app.ontime.ui.activity.ModelChangeActivity
import net.garvilin.app.ontime.ui.activity.RuleConfirmActivity
import net.garvilin.app.ontime.ui.activity.SplashActivity
import net.garvilin.app.ontime.ui.util.Option
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegistrationTest : AppTestBase() {

    /**
     * Logs in without registering, so the server keeps this serial's user unregistered and the
     * form is left to register it.
     */
    private fun openForm(): MakeProfileActivity {
        login("serial-new", register = false)
        val form = startActivity<MakeProfileActivity>()
        // The years arrive in the server's /register answer, so nothing may be selected until the
        // year spinner holds more than its first entry.
        waitFor("years") { form.findViewById<Spinner>(R.id.spYearMakePref).adapter.count > 1 }
        // the first selection of each spinner only arms it
        listOf(R.id.spYearMakePref, R.id.spMonthMakeProf, R.id.spPrefectureMakeProf).forEach { select(form, it, 0) }
        return form
    }

    /**
     * Returns the general dialog's message and presses its accept button, so each call starts with
     * no dialog open.
     */
    private fun errorAfterRegister(form: MakeProfileActivity): String {
        form.findViewById<Button>(R.id.btRegisterMakeProf).performClick()
        return dialogMessage(form, R.string.dlg_tag_general, R.id.tvMsgGenDlg).also { answerDialog(form, R.string.dlg_tag_general, R.id.btAcptGenDlg) }
    }

    @Test
    fun eachInputRuleShowsItsMessageThenTheFormRegisters() {
        val form = openForm()
        val name = form.findViewById<EditText>(R.id.etNameMakeProf)
        // Nothing is filled in yet, so the nickname check fires first; eleven characters are then
        // one over the 10-character limit the message names.
        assertEquals("ニックネームを入力してください", errorAfterRegister(form))
        name.setText("あ".repeat(11))
        assertEquals("ニックネームは10文字以内で指定してください", errorAfterRegister(form))
        name.setText("はなこ")
        assertEquals("性別を選択してください", errorAfterRegister(form))
        select(form, R.id.spSexMakeProf, 2)
        // A year with no month or day is still an incomplete date. Position 3 is an older year
        // than position 1, the newest, which the server's under-18 check could refuse depending on
        // today's date.
        select(form, R.id.spYearMakePref, 3)
        assertEquals("生年月日を全て選択してください", errorAfterRegister(form))
        select(form, R.id.spMonthMakeProf, 2)
        select(form, R.id.spDayMakeProf, 10)
        assertEquals("都道府県を選択してください", errorAfterRegister(form))
        select(form, R.id.spPrefectureMakeProf, 2)
        // Cities come from the server's /register/city only after a prefecture is chosen, so the
        // wait is needed before one can be selected.
        waitFor("cities") { form.findViewById<Spinner>(R.id.spCityMakeProf).adapter.count > 1 }
        assertEquals("市区町村を選択してください", errorAfterRegister(form))
        select(form, R.id.spCityMakeProf, 1)
        val comment = form.findViewById<EditText>(R.id.etCommentMakeProf)
        // A lone space counts as no self-introduction, so the check looks for blank text, not only
        // empty text.
        comment.setText(" ")
        assertEquals("自己紹介を入力してください", errorAfterRegister(form))
        // 201 characters is one over the 200-character limit.
        comment.setText("x".repeat(201))
        assertEquals("自己紹介は200文字以内で指定してください", errorAfterRegister(form))
        comment.setText("よろしく")

        form.findViewById<CheckBox>(R.id.cbAgreeMakeProf).performClick()
        // Every check now passes, and the server's /register/regist stores the fields and marks
        // the user registered.
        form.findViewById<Button>(R.id.btRegisterMakeProf).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen(form).component!!.className)
        val user = server.userBySerial("serial-new")
        assertTrue(user.registered)
        assertEquals("はなこ", user.nickname)
        // Prefecture position 2 must be the seed's 大阪府; the stored pref number is looked up in the
        // seed's prefectures to prove it.
        assertEquals("大阪府", server.seed.getJSONObject("prefectures").getJSONObject(user.pref.toString()).getString("name"))
    }

    @Test
    fun monthsStopAtThisMonthForTheNewestYearAndDaysFollowTheMonth() {
        val form = openForm()
        val months = form.findViewById<Spinner>(R.id.spMonthMakeProf).adapter
        val days = form.findViewById<Spinner>(R.id.spDayMakeProf).adapter
        select(form, R.id.spYearMakePref, 1)
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, months.count - 1)
        // a leap year's February has 29 days
        val years = form.findViewById<Spinner>(R.id.spYearMakePref).adapter
        // it > 1 skips the newest year so that all 12 months show. Every year divisible by 4 in
        // 1901–2099 is a leap year, which covers the server's range of 18 to 80 years back.
        val leap = (1 until years.count).first { (years.getItem(it) as Option).value % 4 == 0 && it > 1 }
        select(form, R.id.spYearMakePref, leap)
        assertEquals(12, months.count - 1)
        // Month position 2 is February and position 4 is April, as the day counts expected show.
        select(form, R.id.spMonthMakeProf, 2)
        assertEquals(29, days.count - 1)
        select(form, R.id.spMonthMakeProf, 4)
        assertEquals(30, days.count - 1)
    }

    @Test
    fun termsAcceptAndDenyDriveTheRegisterButton() {
        val form = openForm()
        val register = form.findViewById<Button>(R.id.btRegisterMakeProf)
        form.findViewById<android.view.View>(R.id.tvRuleMakeProf).performClick()
        val rule = nextActivity(form) as RuleConfirmActivity
        // Accept is pressed only once the page is in the WebView, which Robolectric's shadow
        // records as the last loadDataWithBaseURL call.
        waitFor("terms page") { shadowOf(rule.findViewById<android.webkit.WebView>(R.id.wvBodyRuleConfirm)).lastLoadDataWithBaseURL != null }
        rule.findViewById<Button>(R.id.btAcceptRuleConf).performClick()
        assertTrue(form.rule.isChecked && register.isEnabled && rule.isFinishing)
        val again = startActivity<RuleConfirmActivity>()
        again.findViewById<Button>(R.id.btDenyRuleConf).performClick()
        assertFalse(form.rule.isChecked || register.isEnabled)
    }

    @Test
    fun deviceChangeMovesTheOldAccountToThisSerial() {
        val old = login("serial-old")
        // Clears the app's logged-in user so the next login starts from the new serial.
        app.mySelf = net.garvilin.app.ontime.model.entity.MySelf()
        login("serial-this-device", register = false)
        val change = startActivity<ModelChangeActivity>()
        waitFor("years") { change.findViewById<Spinner>(R.id.spYearModChg).adapter.count > 1 }
        change.findViewById<EditText>(R.id.etNameModChg).setText("たろう")
        val years = change.findViewById<Spinner>(R.id.spYearModChg).adapter
        select(change, R.id.spYearModChg, (1 until years.count).first { (years.getItem(it) as Option).value == 1990 })
        select(change, R.id.spMonthModChg, 1)
        select(change, R.id.spDayModChg, 1)
        change.findViewById<EditText>(R.id.etUserIdModChg).setText("wrong")
        change.findViewById<Button>(R.id.btRequestModChg).performClick()
        // A wrong old user id matches nobody, and the server answers with this message.
        assertEquals("一致するアカウントが見つかりません", dialogMessage(change, R.string.dlg_tag_general, R.id.tvMsgGenDlg))
        change.findViewById<EditText>(R.id.etUserIdModChg).setText(old.target)
        change.findViewById<Button>(R.id.btRequestModChg).performClick()
        // On success the server gives the old account the requesting serial and drops the new
        // user, and the app restarts at the splash screen. old is the very object the server now
        // finds by the new serial.
        assertEquals(SplashActivity::class.java.name, nextScreen(change).component!!.className)
        assertEquals("serial-this-device", old.serial)
        assertEquals(old, server.userBySerial("serial-this-device"))
    }
}
