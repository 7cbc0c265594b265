/*
 * Collects a new user's profile (nickname, sex, birth date, prefecture, city and
 * self-introduction) and registers it with the server. onCreate builds each spinner's option list
 * with a blank placeholder first, then a POST fills in the years, prefectures and a starting
 * self-introduction. Choosing a year fills the months, choosing a month fills the days, and
 * choosing a prefecture starts a second POST that fills the cities; these handlers change the same
 * lists the adapters were given. The register button stays disabled until the agreement box is
 * ticked, and it then runs local checks before the final POST, which moves on to MainActivity on
 * success.
 */
package net.garvilin.app.ontime.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import java.util.Calendar

import me.mattak.moment.Moment

import net.garvilin.app.ontime.Constants
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.enumerate.UserSex
import net.garvilin.app.ontime.model.entity.GeneralDialogData
import net.garvilin.app.ontime.model.net.RegisterClient
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.fragment.GeneralDialog
import net.garvilin.app.ontime.ui.util.Option
import net.garvilin.app.ontime.ui.util.SelectAdapter

/**
 * Acts as the item-selected listener for the year, month and prefecture spinners; click, touch and
 * focus events are passed to handlers on this activity, which defer to ActivityBase for anything
 * not matched here.
 */
class MakeProfileActivity : ActivityBase(), AdapterView.OnItemSelectedListener{

    /**
     * Dialog texts given to isResponseNormal and showServerError, one for each of the three
     * requests.
     */
    private val dataError = "プロフィール作成データを取得できません。"
    private val cityError = "市区町村データを取得できません。"
    private val makeError = "プロフィールを作成できません"

    private val clContainer: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.clContainerMakeProf) }
    private val etName: EditText by lazy { findViewById<EditText>(R.id.etNameMakeProf) }
    private val spSex: Spinner by lazy { findViewById<Spinner>(R.id.spSexMakeProf) }
    private val spYear: Spinner by lazy { findViewById<Spinner>(R.id.spYearMakePref) }
    private val spMonth: Spinner by lazy { findViewById<Spinner>(R.id.spMonthMakeProf) }
    private val spDay: Spinner by lazy { findViewById<Spinner>(R.id.spDayMakeProf) }
    private val spPref: Spinner by lazy { findViewById<Spinner>(R.id.spPrefectureMakeProf) }
    private val spCity: Spinner by lazy { findViewById<Spinner>(R.id.spCityMakeProf) }
    private val etComment: EditText by lazy { findViewById<EditText>(R.id.etCommentMakeProf) }
    private val tvMdlChg: TextView by lazy { findViewById<TextView>(R.id.tvModelChangeMakeProf) }
    private val tvRule: TextView by lazy { findViewById<TextView>(R.id.tvRuleMakeProf) }
    private val cbAgree: CheckBox by lazy { findViewById<CheckBox>(R.id.cbAgreeMakeProf) }
    private val btRegister: Button by lazy { findViewById<Button>(R.id.btRegisterMakeProf) }

    /**
     * Casts clientBase on every access, so this only works once onCreate has assigned a
     * RegisterClient.
     */
    private val client get() = clientBase as RegisterClient

    val rule: CheckBox get() = cbAgree
    val register: Button get() = btRegister

    /**
     * Each list keeps its OPTION_BLANK placeholder at index 0; resets remove every other entry, so
     * index 0 always means "nothing chosen".
     */
    private lateinit var sexList: ArrayList<Option>
    private lateinit var yearList: ArrayList<Option>
    private lateinit var monthList: ArrayList<Option>
    private lateinit var dayList: ArrayList<Option>
    private lateinit var prefList: ArrayList<Option>
    private lateinit var cityList: ArrayList<Option>


    // ============
    // Life cycle
    // ============

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // コンテントビュー設定
        setContentView(R.layout.activity_make_profile)
        // Must be assigned before the first use of client, including the initial fetch below.
        clientBase = RegisterClient(getMyApp())

        // スピナーList生成
        sexList = arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_sex_make_profile)),
                              Option(UserSex.MALE.id, UserSex.MALE.text),
                              Option(UserSex.FEMALE.id, UserSex.FEMALE.text))
        spSex.adapter = SelectAdapter(this, android.R.layout.simple_spinner_item, sexList).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // Starts with only the placeholder; the real years are appended from the server response.
        yearList = arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_year_make_profile)))
        spYear.adapter = SelectAdapter(this, android.R.layout.simple_spinner_item, yearList).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spYear.onItemSelectedListener = this
        // Turning focusable off makes onItemSelected swallow the first selection event for this
        // spinner and then turn focusable back on, so the initial placeholder selection does not
        // trigger a reset.
        spYear.isFocusable = false

        monthList = arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_month_make_profile)))
        spMonth.adapter = SelectAdapter(this, android.R.layout.simple_spinner_item, monthList).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spMonth.onItemSelectedListener = this
        spMonth.isFocusable = false

        // The day and city spinners have no listener; their selections are only read when
        // registering.
        dayList = arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_day_make_profile)))
        spDay.adapter = SelectAdapter(this, android.R.layout.simple_spinner_item, dayList).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        prefList = arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_prefecture_make_profile)))
        spPref.adapter = SelectAdapter(this, android.R.layout.simple_spinner_item, prefList).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spPref.onItemSelectedListener = this
        spPref.isFocusable = false

        cityList = arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_city_make_profile)))
        spCity.adapter = SelectAdapter(this, android.R.layout.simple_spinner_item, cityList).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // イベント設定
        tvMdlChg.setOnClickListener(this)
        tvRule.setOnClickListener(this)
        cbAgree.setOnClickListener(this)
        btRegister.setOnClickListener(this)

        // キーボード表示制御設定
        clContainer.setOnTouchListener(this)
        arrKeyboards.addAll(arrayListOf(R.id.etNameMakeProf, R.id.etCommentMakeProf))

        // フォーカス関連設定
        etName.onFocusChangeListener = this
        etComment.onFocusChangeListener = this

        // ボタン操作設定
        btRegister.isEnabled = false
        // Half alpha marks the button as disabled; onClick restores full alpha when the agreement
        // box is checked.
        btRegister.alpha = 0.5f

        // ネットワーク接続状態確認
        if (isOffline()) { showOffline(); return }

        // 入力用データ取得
        showLoading()

        // If the response is not normal, nothing is added and the year and prefecture spinners
        // keep only their placeholders; loading is dismissed after the when in every branch.
        client.pathDefault.httpPost(client.defaultParams).responseJson { _, _, result ->

            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()

                    if (isResponseNormal(json, dataError)) {

                        yearList.addAll(client.parseYear(json))
                        prefList.addAll(client.parsePrefecture(json))
                        etComment.setText(client.parseComment(json))
                    }
                }
                is Result.Failure -> showServerError(dataError)
            }
            // ローディング終了
            loading.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Activityのセット
        getMyApp().topActivity = this
        // ネットワーク接続状態確認
        if (isOffline()) { showOffline(); return }
    }

    // ===============
    // Event handler
    // ===============

    override fun onClick(v: View?) {

        // A null view gives a null id, so it falls through to the base handler.
        when (v?.id) {

            R.id.tvModelChangeMakeProf -> {
                startActivity(Intent(this, ModelChangeActivity::class.java))
                overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
            }
            R.id.tvRuleMakeProf -> {
                startActivity(Intent(this, RuleConfirmActivity::class.java))
                overridePendingTransition(R.anim.activity_slidein_from_bottom, R.anim.activity_fix)
            }
            R.id.cbAgreeMakeProf -> {
                // Mirrors the checkbox on every click, so unticking disables the button again.
                btRegister.isEnabled = cbAgree.isChecked
                btRegister.alpha = if(cbAgree.isChecked) { 1.0f } else { 0.5f }
            }
            R.id.btRegisterMakeProf -> { requestMakeProfile() }
            else -> { super.onClick(v) }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        parent ?: return

        // Consumes the first event after focusable was turned off in onCreate; only later,
        // user-driven selections reach the handling below.
        if (!parent.isFocusable) { parent.isFocusable = true; return }

        when (parent.id) {

            // The month and day are reset first, so a day chosen for an earlier year or month
            // cannot survive a year change.
            R.id.spYearMakePref -> {
                // リセット
                monthList.removeAll { it.value != Constants.OPTION_BLANK }
                spMonth.setSelection(0)
                dayList.removeAll { it.value != Constants.OPTION_BLANK }
                spDay.setSelection(0)

                // 月の項目を追加
                if (yearList[position].value == Constants.OPTION_BLANK) { return }

                // Index 1, the first real year, limits months to the current month, while every
                // other year gets all 12; for example, if Moment().month is 4, the options are 1月
                // to 4月.
                val month = if (position == 1) { Moment().month } else { 12 }
                for (i in 1..month) { monthList.add(Option(i, "${i}月")) }
            }
            R.id.spMonthMakeProf -> {
                // リセット
                dayList.removeAll { it.value != Constants.OPTION_BLANK }
                spDay.setSelection(0)

                // 日の項目を追加
                val yearOpt = yearList[1]
                val year = (spYear.selectedItem as Option)
                val monthOpt = monthList[position]

                if (monthOpt.value == Constants.OPTION_BLANK) { return }

                val moment = Moment()
                // 最終日を算出
                var day = moment.day
                if (yearOpt != year || moment.month != monthOpt.value) {
                    val cal = Calendar.getInstance()
                    // Clearing the fields removes today's day of the month; without it, setting
                    // month 2 while today is the 31st would roll over into March and give a wrong
                    // maximum.
                    cal.clear()
                    cal.set(Calendar.YEAR, year.value)
                    // Calendar months are zero-based, while the options hold 1 to 12.
                    cal.set(Calendar.MONTH, monthOpt.value - 1)
                    // For month 2 this gives 29 in a leap year and 28 otherwise.
                    day = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                }
                for (i in 1..day) { dayList.add(Option(i, "${i}日")) }
            }
            R.id.spPrefectureMakeProf -> {
                // リセット
                spCity.setSelection(0)
                cityList.removeAll { it.value != Constants.OPTION_BLANK }

                // 市区町村一覧を取得
                val pref = prefList[position]
                if (pref.value == Constants.OPTION_BLANK) { return }

                // ネットワーク接続状態確認
                if (isOffline()) { spPref.setSelection(0);showOffline(); return }

                showLoading()

                // Posts the selected prefecture's value; on a normal response the cities are
                // appended after the placeholder.
                client.pathCity.httpPost(client.getCityParams(pref.value)).responseJson { _, _, result ->

                    when (result) {
                        is Result.Success -> {
                            val json = result.value.obj()

                            if (isResponseNormal(json, cityError)) { cityList.addAll(client.parseCity(json)) }
                        }
                        is Result.Failure -> showServerError(cityError)
                    }
                    // ローディング終了
                    loading.dismiss()
                }
            }
            else -> { unknownComponent() }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * The checks run in a fixed order and stop at the first failure, showing one dialog; the
     * request is sent only when all of them pass.
     */
    private fun requestMakeProfile() {

        // ネットワーク接続状態確認
        if (isOffline()) { showOffline(); return }

        // 入力データ取得
        val name = etName.text.toString()
        val sex = spSex.selectedItem as Option
        val year = spYear.selectedItem as Option
        val month = spMonth.selectedItem as Option
        val day = spDay.selectedItem as Option
        val pref = spPref.selectedItem as Option
        val city = spCity.selectedItem as Option
        val comment = etComment.text.toString()

        // 入力チェック
        if (name.isBlank()) {
            showInputError("ニックネームを入力してください")
            return

        } else {

            // The limit comes from client.system, and String.length counts UTF-16 code units, not
            // characters as the user sees them.
            if (name.length > client.system.nicknameLength) {
                showInputError("ニックネームは${client.system.nicknameLength}" + "文字以内で指定してください")
                return
            }
        }
        if (sex.value == Constants.OPTION_BLANK) {
            showInputError("性別を選択してください")
            return
        }
        // All three birth-date parts are required; a blank month or day also covers the case where
        // the year changed and reset them.
        if (year.value == Constants.OPTION_BLANK || month.value == Constants.OPTION_BLANK || day.value == Constants.OPTION_BLANK) {
            showInputError("生年月日を全て選択してください")
            return
        }
        if (pref.value == Constants.OPTION_BLANK) {
            showInputError("都道府県を選択してください")
            return
        }
        if (city.value == Constants.OPTION_BLANK) {
            showInputError("市区町村を選択してください")
            return
        }
        if (comment.isBlank()) {
            showInputError("自己紹介を入力してください")
            return
        } else {

            if (comment.length > client.system.commentLength) {
                showInputError("自己紹介は${client.system.commentLength}" + "文字以内で指定してください")
                return
            }
        }

        // アカウント登録リクエスト
        showLoading()

        // Every value except the name and comment is the Option value of a spinner selection,
        // never its display text.
        client.pathRegister.httpPost(client.getRegisterParams(name, sex.value, year.value, month.value, day.value, pref.value, city.value, comment)).responseJson { _, _, result ->

            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()

                    if (isResponseNormal(json, makeError)) {
                        val retMsg = client.parseRegister(json)

                        // A blank message from parseRegister means success; any other text is
                        // shown to the user as the error.
                        if (retMsg.isBlank()) {
                            // 登録完了処理
                            getMyApp().adjustSendRegisterEvent()
                            startActivity(Intent(this, MainActivity::class.java))
                            overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
                            // finish removes this screen, so pressing back from MainActivity does
                            // not return to the profile form.
                            finish()

                        } else {
                            // エラーダイアログ
                            showGeneralDialog(GeneralDialogData(title = "登録エラー",
                                                                body = retMsg,
                                                                colRId = R.color.text_caution,
                                                                btnText = getString(R.string.dlg_btn_ok)))
                        }
                    }
                }
                is Result.Failure -> showServerError(makeError)
            }
            // ローディング終了
            loading.dismiss()
        }
    }

    /**
     * Shows a caution-coloured input error dialog with an OK button.
     */
    private fun showInputError(error: String) {
        GeneralDialog().apply {
            setDialogParams(GeneralDialogData(title = "入力エラー",
                                              body = error,
                                              colRId = R.color.text_caution,
                                              btnText = this@MakeProfileActivity.getString(R.string.dlg_btn_ok)
            ))
        }.show(supportFragmentManager, getString(R.string.dlg_tag_general))
    }
}
