/*
 * Shows the splash screen, then settles a lasting user serial before asking the server for the
 * user's own record and opening the next screen. If a notification tap launches it while another
 * app screen is already tracked as top, it opens the information or message screen over that
 * screen and finishes, skipping startup. Otherwise onCreate posts a runnable that calls
 * getUserSerial after two seconds. onStop cancels that runnable and onRestart posts it again while
 * serialPending is still true. getUserSerial reads or creates the serial from preferences and
 * shared storage, or uses a random UUID if storage permission is denied. Each outcome that has a
 * serial ends in loadMySelf, which routes to the stop, main, profile or offline screen.
 */
package net.garvilin.app.ontime.ui.activity

import android.Manifest
import android.app.backup.BackupManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import java.util.UUID

import net.garvilin.app.ontime.AppBilling
import net.garvilin.app.ontime.Constants
import net.garvilin.app.ontime.MyLog
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.enumerate.FcmAction
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.net.InitialClient
import net.garvilin.app.ontime.showToast
import net.garvilin.app.ontime.ui.util.insertSerialToScopedExternal
import net.garvilin.app.ontime.ui.util.readExternalFrom
import net.garvilin.app.ontime.ui.util.readSerialFromScopedExternal
import net.garvilin.app.ontime.ui.util.getSerialFromScopedExternal
import net.garvilin.app.ontime.ui.util.writeExternalTo

class SplashActivity : AppCompatActivity() {
    private val ivSplash by lazy { findViewById<ImageView>(R.id.ivSplashSplash) }

    private lateinit var billing: AppBilling
    private lateinit var client: InitialClient

    private val requestCode = 1
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from scheduling until the runnable runs, so onRestart can post the serial lookup again
     * if the activity was stopped before it fired.
     */
    private var serialPending = false
    private val runnable = Runnable {
        serialPending = false
        getUserSerial()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the AndroidX splash screen
        // library requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // FCM通知タップから来た場合のタスク処理
        val exec = intent.getBooleanExtra(getString(R.string.fcm_action_exec), false)
        if (exec) {
            val action = intent.getIntExtra(getString(R.string.fcm_action_id), FcmAction.NONE.id)
            val target = intent.getLongExtra(getString(R.string.fcm_target_id), 0L)
            // No tracked top screen means the app is not running, so the action, target and exec
            // flag are kept in preferences and the normal startup below continues.
            if (getMyApp().topActivity == null) {
                // アプリ未起動: 通知アクションを保存して起動処理へ進む
                getMyApp().savePrefAs(getString(R.string.fcm_action_exec), exec)
                getMyApp().savePrefAs(getString(R.string.fcm_action_id), action)
                getMyApp().savePrefAs(getString(R.string.fcm_target_id), target)
            } else {
                // アプリ起動中: すぐさま通知タップアクションを実行
                when (FcmAction.fromId(action)) {
                    FcmAction.INFO_OPEN -> {
                        // 次の画面へ
                        getMyApp().topActivity?.let {
                            // Avoids stacking a second InformationActivity when one is already on
                            // top.
                            if (it !is InformationActivity) {
                                it.startActivity(Intent(it, InformationActivity::class.java))
                                it.overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
                            }
                        }
                        // このアプリ終了，OS:Serviceまたはアプリに戻る
                        finish()
                    }
                    FcmAction.MSG_OPEN -> {
                        // 次の画面へ
                        getMyApp().topActivity?.let {
                            if (target > 0L) {
                                // Opens a new MessageActivity unless the top one already shows the
                                // same target; a target of 0, the default when the extra is
                                // missing, opens nothing.
                                if (it !is MessageActivity || it.target != target) {
                                    it.startActivity(Intent(it, MessageActivity::class.java).apply {
                                        putExtra(getString(R.string.intent_target_id), target)
                                    })
                                    it.overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
                                }
                            }
                        }
                        // このアプリ終了，OS:Serviceまたはアプリに戻る
                        finish()
                    }
                    else -> {}
                }
                // Returning here skips the splash animation, billing setup and serial lookup,
                // because this activity has already called finish for both handled actions; an
                // unknown action also returns without finishing.
                return
            }
        }

        // スプラッシュが終了時のアニメーション
        splashScreen.setOnExitAnimationListener { splashScreenView ->
            // フェードアウトしつつ拡大する
            val alpha: AlphaAnimation = AlphaAnimation(1.0f, 0.0f)
            // Grows from 1x to 4.5x around the view's centre (pivot 0.5 relative to itself) while
            // fading from opaque to transparent, over 1000 ms.
            val scale: ScaleAnimation = ScaleAnimation(1.0f, 4.5f, 1.0f, 4.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            val animationSet: AnimationSet = AnimationSet(true)
            animationSet.addAnimation(alpha)
            animationSet.addAnimation(scale)
            animationSet.interpolator = AccelerateDecelerateInterpolator()
            animationSet.duration = 1000L
            // fillAfter holds the faded, enlarged end state until onAnimationEnd removes the
            // system splash view, so it does not snap back to full opacity first.
            animationSet.fillAfter = true
            animationSet.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    splashScreenView.remove()
                }
            })
            splashScreenView.view.startAnimation(animationSet)
        }

        // 初期化
        billing = AppBilling.getInstance(getMyApp())
        billing.prepareToBilling()
        client = InitialClient(getMyApp())

        // タイトルアニメーション
        handler.post {
            val alpha = AlphaAnimation(0.0f, 1.0f)
            alpha.interpolator = LinearInterpolator()
            // This 2000 ms fade-in matches the 2000 ms delay before the serial lookup starts.
            alpha.duration = 2000L
            alpha.fillAfter = true
            ivSplash.startAnimation(alpha)
        }

        // 2秒後にユーザシリアルの取得
        handler.postDelayed(runnable, 2000L)
        // Both this and the post run on the main thread, so the runnable cannot clear the flag
        // before it is set.
        serialPending = true
    }

    override fun onStop() {
        super.onStop()
        // Only the pending callback is removed; serialPending stays true so onRestart reschedules
        // with a fresh full 2000 ms delay.
        handler.removeCallbacks(runnable)
    }

    // 2秒経過前に離れていたら戻ったときにユーザシリアルの取得を予約し直す
    override fun onRestart() {
        super.onRestart()
        if (serialPending) handler.postDelayed(runnable, 2000L)
    }

    // 権限ダイアログの最後の処理
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            this.requestCode -> {
                // Android passes an empty grantResults when the request is interrupted; that case
                // is handled like a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 権限が許可された
                    // ユーザシリアルの処理を先へ
                    getUserSerial()
                } else {
                    // 権限が許可されなかったら適当なシリアルを生成してとりあえず先へ
                    var serial = getMyApp().loadPrefAs(getString(R.string.user_serial), "")
                    // A serial already in preferences is reused; only a blank one gets a new UUID,
                    // which is kept in preferences only, since shared storage cannot be written
                    // without the permission.
                    if (serial.isBlank()) {
                        serial = UUID.randomUUID().toString()
                        getMyApp().savePrefAs(getString(R.string.user_serial), serial)
                    }
                    getMyApp().mySelf.serial = serial
                    loadMySelf()
                }
            }
        }
    }

    // recovery -> save
    private fun getUserSerial() {
        // Empty string when no serial has been saved yet.
        var serial = getMyApp().loadPrefAs(getString(R.string.user_serial), "")
        if (checkPermission()) {
            // 権限が許可された．ユーザーシリアルの読み込みまたは生成
            // Android10以上か
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 (API 29) and later use a scoped shared file looked up through the
                // content resolver; a null uri means no such file was found.
                val uri = getSerialFromScopedExternal(contentResolver, serial)
                val serialFile = readSerialFromScopedExternal(contentResolver, uri)
                // serialが未保存
                if (serial.isBlank()) {
                    // 共有からリストア
                    if (serialFile.isNotBlank()) {
                        serial = serialFile
                    }
                    // serialが無ければ新しくつくる
                    else {
                        serial = UUID.randomUUID().toString()
                    }
                }
                // serialを保存し自機にセットする
                getMyApp().savePrefAs(getString(R.string.user_serial), serial)
                getMyApp().mySelf.serial = serial
                // 共有ファイルが無ければ作成する
                if (uri == null) {
                    try {
                        val bgColor: Int = ContextCompat.getColor(this, R.color.bg_splash)
                        insertSerialToScopedExternal(this, serial, bgColor)
                    } catch (e: Exception) {
                        MyLog.e("serialFileCreateError", e.message ?: e.toString())
                        showToast("ユーザーシリアルを保存できません", false)
                    }
                }
                loadMySelf()
            } else {
                // Below Android 10 the serial lives in a plain text file at the external storage
                // root, named Constants.serialFile plus ".txt".
                val path = Environment.getExternalStorageDirectory().path + "/" + Constants.serialFile + ".txt"
                if (serial.isBlank()) {
                    // 共有からあたらしいuidを復活させる
                    val serialFile = readExternalFrom(path)
                    // 共有に無ければ新しくセーブ
                    if (serialFile.isBlank()) {
                        serial = UUID.randomUUID().toString()
                        writeExternalTo(serial, path)
                    } else {
                        serial = serialFile
                    }
                    getMyApp().savePrefAs(getString(R.string.user_serial), serial)
                    getMyApp().mySelf.serial = serial
                } else {
                    // 共有履歴をアップデート
                    writeExternalTo(serial, path)
                    getMyApp().mySelf.serial = serial
                }
                loadMySelf()
            }
        } else {
            requestPermission()
        }
    }

    private fun checkPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        // The rationale flag is true once the user has denied before, so a toast explains the need
        // and the request is made anyway.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            // ユーザに許可を促す処理
            showToast("情報の保存に許可が必要です")
        }
        // The result comes back through onRequestPermissionsResult with this requestCode, which
        // then calls getUserSerial again or falls back to a random serial.
        ActivityCompat.requestPermissions(this, permissions, requestCode)
        // この先結果を承けてonRequestPermissionsResultが呼ばれる
    }

    // サーバから自身の情報を取得して次の画面へ
    private fun loadMySelf() {
        // Tells the backup service that app data, such as the just-saved serial preference, has
        // changed, so it may schedule a backup.
        BackupManager(this).dataChanged()
        if (client.isOnline(this)) {
            val serial = getMyApp().mySelf.serial
            // A null serial cannot be sent, so the user is told and the splash closes.
            if (serial != null) {
                val initialError = "ユーザー情報を取得できません。"
                client.pathInitial.httpPost(client.getInitialParams(serial)).responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val obj = result.value.obj()
                            // When checkResponse returns false, the activity finishes without
                            // opening any next screen.
                            if (client.checkResponse(obj, initialError)) {
                                client.parseMySelf(obj)
                                client.updateToken()
                                // 止められている
                                if (client.isStopStatus()) {
                                    // The stop screen opens without finish, so this activity stays
                                    // beneath it.
                                    startActivity(Intent(this, StopActivity::class.java))
                                }
                                // 登録済み
                                else if (getMyApp().mySelf.registered) {
                                    // 所有アイテムを確認し消費を再試行
                                    runOnUiThread { billing.checkOwnedAndRetryConsume() }
                                    startActivity(Intent(this, MainActivity::class.java))
                                    overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
                                    finish()
                                }
                                // 未登録プロフィール
                                else {
                                    startActivity(Intent(this, MakeProfileActivity::class.java))
                                    overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
                                    finish()
                                }
                            } else {
                                finish()
                            }
                        }
                        is Result.Failure -> {
                            showToast(getString(R.string.connection_error) + initialError)
                            finish()
                        }
                    }
                }
            } else {
                showToast("ユーザー情報を取得できません。")
                finish()
            }
        } else {
            // オフライン画面へ
            getMyApp().topActivity = this
            startActivity(Intent(this, OfflineActivity::class.java))
        }
    }
}
