package net.garvilin.app.ontime.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.showToast
import net.garvilin.app.ontime.model.entity.GeneralDialogData
import net.garvilin.app.ontime.model.net.PersonalSettingClient
import net.garvilin.app.ontime.ui.base.ActivityBase

/**
 * Shows one target user's block switch and a report form. Every request posts to the server and is
 * skipped when offline.
 */
class PersonalSettingActivity: ActivityBase(), View.OnClickListener {

	/**
	 * These messages are passed both to isResponseNormal and to showServerError, so each request
	 * reports errors under one label.
	 */
	private val loadError: String = "個人設定を読み込めません"
	private val blockError: String = "ブロックを設定できません"
	private val snitchError: String = "通報を送信できません"

	private val clRoot: ConstraintLayout by lazy{
		findViewById<ConstraintLayout>(R.id.clRootPnSt)
	}
	private val tvHeader: TextView by lazy{
		findViewById<TextView>(R.id.tvHeaderPnSt)
	}
	private val ivPhoto: ImageView by lazy{
		findViewById<ImageView>(R.id.ivPhotoPnSt)
	}
	private val ibBack: ImageButton by lazy{
		findViewById<ImageButton>(R.id.ibBackPnSt)
	}
	private val tsBlock: SwitchCompat by lazy{
		findViewById<SwitchCompat>(R.id.tsBlockPnSt)
	}
	private val tvBlockDesc: TextView by lazy{
		findViewById<TextView>(R.id.tvBlockPnSt)
	}
	private val etSnitch: EditText by lazy{
		findViewById<EditText>(R.id.etSnitchPnSt)
	}
	private val btSnitch: Button by lazy{
		findViewById<Button>(R.id.btSnitchPnSt)
	}

	// intent
	private var name: String = ""

	// parameter
	private var isBlock: Boolean = false

	// target info
	private var target: Long = 0

	// get client
	private fun getClient(): PersonalSettingClient = clientBase as PersonalSettingClient

	override fun onCreate(savedInstanceState: Bundle?){

		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_personal_setting)

		// initialize Client
		clientBase = PersonalSettingClient(this.getMyApp())

		// set listener
		ibBack.setOnClickListener(this)
		// A click listener is used instead of a checked-change listener because setBlock sets
		// isChecked in code. The switch flips on tap, and setBlock then resets it to isBlock after
		// the request, so a failed request snaps it back.
		tsBlock.setOnClickListener(this)
		btSnitch.setOnClickListener(this)
		clRoot.setOnTouchListener(this)
		arrKeyboards.add(R.id.etSnitchPnSt)
		etSnitch.setOnFocusChangeListener(this)

		// get target id and name
		target = targetId
		name = targetName

		// set name
		tvHeader.text = name

		// get top activity
		val top = this.getMyApp().topActivity

		// set photo
		val photo = if(top is BrowseProfileActivity) top.photo else null
		// The top activity is read before onResume registers this screen, so it is still the
		// previous screen, and its photo is reused only when that screen is BrowseProfileActivity.
		if(photo != null){
			ivPhoto.setImageBitmap(photo)
		}else{
			ivPhoto.setImageResource(R.drawable.ic_ontime_nophoto)
		}

		// if online
		if(!isOffline()) {

			// show loading
			showLoading()

			// http post
			getClient().pathDefault.httpPost(getClient().getDefaultParams(target))
					.responseJson{ _, _, result ->
						when (result) {

							// success
							is Result.Success -> {

								// get response
								val jsonResponse = result.value.obj()

								// analyze response if normal
								if (isResponseNormal(jsonResponse, loadError)) {

									// set block
									isBlock = getClient().parsePersonalSetting(jsonResponse)

								}
							}

							// failure
							is Result.Failure -> {
								// On failure isBlock keeps its last value, false before the first
								// load. setBlock still runs below so the switch matches it.
								showServerError(loadError)
							}
						}

						// set block
						setBlock()

						// dismiss loading
						loading.dismiss()

					}
		}

		// back pressed
		onBackPressedDispatcher.addCallback(object: OnBackPressedCallback(true) {
			// System back mirrors the back button, so the block result is set before finishing
			// either way.
			override fun handleOnBackPressed() {

				// set finish
				setFinish()

				// finish this
				finish()

				// animation
				overridePendingTransition(R.anim.activity_fix, R.anim.activity_slideout_to_right)

			}
		})
	}

	/**
	 * Registers this screen as the top activity and repeats the offline notice on each resume.
	 */
	override fun onResume(){
		super.onResume()

		// set top activity
		this.getMyApp().topActivity = this

		// if offline
		if (isOffline()) {
			showOffline()
		}
	}

	override fun onClick(v: View?) {
		when(v?.id){

			// back button
			R.id.ibBackPnSt -> {

				// set finish
				setFinish()

				// finish this
				finish()

				// animation
				overridePendingTransition(R.anim.activity_fix, R.anim.activity_slideout_to_right)

			}

			// block switch
			R.id.tsBlockPnSt -> {

				if (isOffline()) {
					// the tap already flipped the switch: put it back
					setBlock()
					showOffline()
					return
				}

				// block path (or not)
				val path = if (isBlock) getClient().pathReleaseBlock else getClient().pathAddBlock

				// show loading
				showLoading()

				// http post
				path.httpPost(getClient().getBlockParams(target)).responseJson{ _, _, result ->
					when (result) {

						// success
						is Result.Success -> {

							// get response
							val jsonResponse = result.value.obj()

							// analyze response if normal
							if (isResponseNormal(jsonResponse, blockError)) {

								// set reverse block status
								isBlock = !isBlock

								// build blocked message
								val message:String = name + if(isBlock) "をブロックしました" else "のブロックを解除しました"

								// build ok button name
								val btName = getString(R.string.dlg_btn_ok)

								// build general dialog data
								val dgData = GeneralDialogData("ユーザーブロック", message, R.color.text_general, btName)

								// show dialog
								showGeneralDialog(dgData)

							}
						}

						// failure
						is Result.Failure -> {
							showServerError(blockError)
						}
					}

					// set block
					setBlock()

					// dismiss loading
					loading.dismiss()

				}

			}

			// snitch button
			R.id.btSnitchPnSt -> {


				if (isOffline()) {
					showOffline()
					return
				}

				// get title, message and ok
				val title = "入力エラー"
				// The message starts empty and is filled through body before the dialog is shown.
				val body = ""
				val ok = getString(R.string.dlg_btn_ok)

				// build general dialog data
				val dgData = GeneralDialogData(title, body, R.color.text_caution, ok)

				// get snitch
				val snitch = etSnitch.text.toString()

				// if not set
				if (snitch.isBlank()) {

					// set message
					dgData.body = "通報内容を入力してください"

					// show dialog
					showGeneralDialog(dgData)
					// Returns before any request, so blank or over-long input never reaches the
					// server.
					return

				}

				// if over max length
				if (snitch.length > getClient().system.snitchLength) {

					// set message
					dgData.body = "通報内容は" + getClient().system.snitchLength + "文字以内で指定してください"

					// show dialog
					showGeneralDialog(dgData)
					return

				}

				// show loading
				showLoading()

				// http post
				getClient().pathSnitch.httpPost(getClient().getSnitchParams(target, snitch))
						.responseJson{ _, _, result ->
							when (result) {

								// success
								is Result.Success -> {

									// get response
									val jsonResponse = result.value.obj()

									// analyze response if normal
									if (isResponseNormal(jsonResponse, snitchError)) {

										// parse report
										getClient().parseReport(jsonResponse)

										// A blank report means the report was accepted. Otherwise
										// the report text is shown as a toast and the input is
										// kept.
										if(getClient().report.isBlank()){

											// clear edit text
											etSnitch.text.clear()

											// build ok button name
											val btName = getString(R.string.dlg_btn_ok)

											// build general dialog data
											val dgData = GeneralDialogData("送信完了", "通報内容を送信しました。\nご協力ありがとうございます。", R.color.text_general, btName)

											// show dialog
											showGeneralDialog(dgData)

										}else{

											// show toast
											showToast(getClient().report)

										}

									}
								}

								// failure
								is Result.Failure -> {
									showServerError(snitchError)
								}
							}

							// dismiss loading
							loading.dismiss()

						}
			}
		}
	}

	/**
	 * The switch and its description are both derived only from isBlock. This runs after every
	 * load or block request, whether it succeeded or failed.
	 */
	private fun setBlock(){

		// set switch
		tsBlock.isChecked = isBlock

		// set desc
		val desc = String.format(getString(R.string.txt_block_personal_setting), if(isBlock) "はブロック中です" else "をブロックします")
		tvBlockDesc.text = desc

	}

	/**
	 * Always returns RESULT_OK with the current isBlock, even when it is unchanged, so the caller
	 * can refresh its block state.
	 */
	private fun setFinish(){

		// create intent
		val intent = Intent()

		// put block switch
		intent.putExtra(getString(R.string.intent_is_block), isBlock)

		// set result
		setResult(RESULT_OK, intent)

	}


}
