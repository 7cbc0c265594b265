/*
 * Moves an earlier account to this device after the user gives a nickname, a birth date and the
 * old user ID. Each date spinner starts with a blank hint option at index 0. Years come from the
 * server in onCreate. Months are filled when a year is picked, and days are computed with Calendar
 * when a month is picked. requestModelChange checks the input locally, formats the birth date and
 * posts the request. A blank reason restarts the app at the splash screen; any other reason is
 * shown in a dialog.
 */
package net.garvilin.app.ontime.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import java.util.Calendar
import net.garvilin.app.ontime.Constants
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.entity.GeneralDialogData
import net.garvilin.app.ontime.model.net.ModelChangeClient
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.util.Option
import net.garvilin.app.ontime.ui.util.SelectAdapter

/**
 * 機種変更 / ニックネーム、生年月日、旧ユーザIDで以前のアカウントをこの端末に移す
 */
class ModelChangeActivity : ActivityBase(), AdapterView.OnItemSelectedListener {
    private val dataError = "機種変更データを取得できません"
    private val requestError = "機種変更できません"

    private val clRoot by lazy { findViewById<ConstraintLayout>(R.id.clRootModChg) }
    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackModChg) }
    private val etName by lazy { findViewById<EditText>(R.id.etNameModChg) }
    private val spYear by lazy { findViewById<Spinner>(R.id.spYearModChg) }
    private val spMonth by lazy { findViewById<Spinner>(R.id.spMonthModChg) }
    private val spDay by lazy { findViewById<Spinner>(R.id.spDayModChg) }
    private val etUserId by lazy { findViewById<EditText>(R.id.etUserIdModChg) }
    private val btRequest by lazy { findViewById<Button>(R.id.btRequestModChg) }

    /**
     * This cast is valid only after onCreate has replaced the plain client.
     */
    private val client get() = clientBase as ModelChangeClient

    /**
     * Lazy because getString needs the activity's resources, which are not ready at construction.
     * Index 0 is always the blank option, so setSelection(0) means nothing is chosen.
     */
    private val yearList by lazy { arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_year_model_change))) }
    private val monthList by lazy { arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_month_model_change))) }
    private val dayList by lazy { arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_day_model_change))) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_model_change)
        clientBase = ModelChangeClient(getMyApp())
        for ((spinner, list) in listOf(spYear to yearList, spMonth to monthList, spDay to dayList)) {
            // Each adapter wraps the very list object, so later add and remove calls change what
            // that spinner offers.
            spinner.adapter = SelectAdapter(this, android.R.layout.simple_spinner_item, list).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        }
        // Only year and month listen, since a day choice fills nothing further.
        spYear.onItemSelectedListener = this
        spMonth.onItemSelectedListener = this
        ibBack.setOnClickListener(this)
        btRequest.setOnClickListener(this)
        // Touches on the root run ActivityBase.onTouch, which hides the keyboard when a field
        // registered in arrKeyboards has focus.
        clRoot.setOnTouchListener(this)
        // The two text fields whose keyboard is hidden on outside touch or loss of focus.
        arrKeyboards.addAll(listOf(R.id.etNameModChg, R.id.etUserIdModChg))
        etName.onFocusChangeListener = this
        etUserId.onFocusChangeListener = this

        if (isOffline()) { showOffline(); return }
        showLoading()
        client.pathDefault.httpPost(client.getDefaultParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    // Years are appended after the blank option; on an abnormal response or a
                    // failure only the blank remains.
                    if (isResponseNormal(json, dataError)) yearList.addAll(client.parseYear(json))
                }
                is Result.Failure -> showServerError(dataError)
            }
            loading.dismiss()
        }
    }

    override fun onClick(v: View?) {
        // Only the request button is handled here; the back button is closed by ActivityBase.
        if (v?.id == R.id.btRequestModChg) requestModelChange() else super.onClick(v)
    }

    // the year fills the months, the month fills the days of that month
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent?.id) {
            R.id.spYearModChg -> {
                // Drops every option except the blank one, so a new year never shows months left
                // from the previous choice.
                monthList.removeAll { it.value != Constants.OPTION_BLANK }
                // Resets the month to blank, so any earlier month choice is cleared.
                spMonth.setSelection(0)
                // A blank year leaves only the blank month; a real year adds months 1 to 12.
                if (yearList[position].value != Constants.OPTION_BLANK) for (i in 1..12) monthList.add(Option(i, "${i}月"))
            }
            R.id.spMonthModChg -> {
                dayList.removeAll { it.value != Constants.OPTION_BLANK }
                spDay.setSelection(0)
                val year = spYear.selectedItem as Option
                val month = monthList[position]
                // Days are filled only when both year and month are real; otherwise only the blank
                // day remains.
                if (year.value == Constants.OPTION_BLANK || month.value == Constants.OPTION_BLANK) return
                // clear() wipes the current time, so only the fields set next count. Calendar
                // months are zero-based, hence month minus 1. For February 2024 getActualMaximum
                // gives 29 days; for February 2023 it gives 28.
                val cal = Calendar.getInstance()
                cal.clear()
                cal.set(year.value, month.value - 1, 1)
                for (i in 1..cal.getActualMaximum(Calendar.DAY_OF_MONTH)) dayList.add(Option(i, "${i}日"))
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    private fun requestModelChange() {
        if (isOffline()) { showOffline(); return }
        val name = etName.text.toString()
        val year = spYear.selectedItem as Option
        val month = spMonth.selectedItem as Option
        val day = spDay.selectedItem as Option
        val oldId = etUserId.text.toString()
        // Checks run in this order and the first failure wins: blank name, name too long, any date
        // part blank, blank old ID.
        val error = when {
            name.isBlank() -> "ニックネームを入力してください"
            // The length limit comes from the client's system settings.
            name.length > client.system.nicknameLength -> "ニックネームは${client.system.nicknameLength}文字以内で指定してください"
            year.value == Constants.OPTION_BLANK || month.value == Constants.OPTION_BLANK || day.value == Constants.OPTION_BLANK -> "生年月日を全て選択してください"
            oldId.isBlank() -> "以前のユーザIDを入力してください"
            else -> null
        }
        if (error != null) {
            showGeneralDialog(GeneralDialogData("入力エラー", error, R.color.text_caution, getString(R.string.dlg_btn_ok)))
            return
        }
        // Zero-padded year-month-day; for example 1990, 3, 7 becomes "1990-03-07".
        val birthday = String.format("%04d-%02d-%02d", year.value, month.value, day.value)
        showLoading()
        client.pathRequest.httpPost(client.getRequestParams(name, birthday, oldId)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (isResponseNormal(json, requestError)) {
                        val reason = client.parseRequest(json)
                        // An empty or blank reason is the only success case.
                        if (reason.isBlank()) {
                            // the old account now belongs to this serial: start again at the splash
                            startActivity(Intent(this, SplashActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            // Together with the clear-task flag this closes every screen of the
                            // old session.
                            finish()
                        } else {
                            showGeneralDialog(GeneralDialogData("機種変更エラー", reason, R.color.text_caution, getString(R.string.dlg_btn_ok)))
                        }
                    }
                }
                is Result.Failure -> showServerError(requestError)
            }
            loading.dismiss()
        }
    }
}
