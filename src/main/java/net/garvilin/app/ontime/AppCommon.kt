/*
 * Application subclass that holds app-wide state and shared helpers: the top activity and
 * fragment, counters, the MySelf record and a private SharedPreferences store. onCreate must run
 * first, because it sets up the store that every loadPrefAs and savePrefAs call uses. It also
 * creates the push notification channel on Android O and later, and starts Adjust with a lifecycle
 * callback that forwards each activity resume and pause. MySelf is saved as JSON in its MySelfSave
 * form and is read back only while the in-memory id is still 0. Navigation and drawable lookup go
 * through topActivity and do nothing when it is null; the remaining helpers convert, rotate,
 * scale, crop and round bitmaps.
 */
package net.garvilin.app.ontime

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlin.reflect.KClass
import net.garvilin.app.ontime.enumerate.FcmAction
import net.garvilin.app.ontime.enumerate.UserSex
import net.garvilin.app.ontime.model.entity.MySelf
import net.garvilin.app.ontime.model.entity.MySelfSave

// Application through common
class AppCommon : Application() {
    // valiables
    var topActivity: Activity? = null
    var topFragment: Fragment? = null
    var isForeground = false
    var newerInfo = 0
    var unread = 0
    /**
     * Starts as a default MySelf; restoreMyselfFromLocal replaces it only while its id is 0.
     */
    var mySelf = MySelf()
    /**
     * lateinit: set in onCreate, so any preference helper called before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pref: SharedPreferences

    // callback on create
    override fun onCreate() {
        super.onCreate()
        // The file name comes from a string resource; MODE_PRIVATE keeps the file readable only by
        // this app.
        pref = getSharedPreferences(getString(R.string.my_pref), Context.MODE_PRIVATE)

        // NotificationChannel exists only from API 26 (O), so older devices skip channel setup and
        // post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = getString(R.string.fcm_push_channel_id)
            val name = getString(R.string.fcm_push_channel_name)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, name, importance)
            val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }

        // Adjust runs in the production environment with its logging suppressed and may send while
        // the app is in the background.
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
        val config = AdjustConfig(this, Constants.ADJUST_APP_TOKEN, environment)
        config.setLogLevel(LogLevel.SUPRESS)
        config.setSendInBackground(true)
        Adjust.onCreate(config)
        // Adjust needs onResume and onPause for each activity; the callback class below forwards
        // them.
        registerActivityLifecycleCallbacks(ApplicationLifecycleCallbacks())
    }

    // get saved preference data
    fun loadPrefAs(keyName: String, defValue: Boolean): Boolean = pref.getBoolean(keyName, defValue)
    fun loadPrefAs(keyName: String, defValue: Int): Int = pref.getInt(keyName, defValue)
    fun loadPrefAs(keyName: String, defValue: Long): Long = pref.getLong(keyName, defValue)
    fun loadPrefAs(keyName: String, defValue: Float): Float = pref.getFloat(keyName, defValue)
    /**
     * The platform return type is nullable, so the elvis operator turns a null into an empty
     * string and the result is never null.
     */
    fun loadPrefAs(keyName: String, defValue: String): String = pref.getString(keyName, defValue) ?: ""

    // set save preference data
    fun savePrefAs(keyName: String, value: Boolean) {
        // apply() updates the in-memory values at once, so a following loadPrefAs sees them, but
        // writes them to disk asynchronously; each overload below does the same.
        val editor = pref.edit()
        editor.putBoolean(keyName, value)
        editor.apply()
    }
    fun savePrefAs(keyName: String, value: Int) {
        val editor = pref.edit()
        editor.putInt(keyName, value)
        editor.apply()
    }
    fun savePrefAs(keyName: String, value: Long) {
        val editor = pref.edit()
        editor.putLong(keyName, value)
        editor.apply()
    }
    fun savePrefAs(keyName: String, value: Float) {
        val editor = pref.edit()
        editor.putFloat(keyName, value)
        editor.apply()
    }
    fun savePrefAs(keyName: String, value: String) {
        val editor = pref.edit()
        editor.putString(keyName, value)
        editor.apply()
    }

    // remove saved preference data
    fun removePrefAs(keyName: String) {
        val editor = pref.edit()
        editor.remove(keyName)
        editor.apply()
    }

    // clear FCM action
    fun resetFcmAction() {
        // reset flag
        val pShouldActionKey = getString(R.string.fcm_action_exec)
        // Both keys are written: the flag becomes false and the id falls back to
        // FcmAction.NONE.id.
        savePrefAs(pShouldActionKey, false)
        // reset Id
        val pActionIdKey = getString(R.string.fcm_action_id)
        savePrefAs(pActionIdKey, FcmAction.NONE.id)
    }

    // activity control
    fun openActivity(to: KClass<out Activity>) {
        // No-op when topActivity is null; the new screen slides in from the right while the
        // current one stays fixed.
        topActivity?.apply {
            startActivity(Intent(this, to.java))
            overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
        }
    }
    fun closeActivity() {
        topActivity?.apply {
            // The transition is set before finish so that the closing screen slides out to the
            // right.
            overridePendingTransition(R.anim.activity_fix, R.anim.activity_slideout_to_right)
            finish()
        }
    }

    // get drawable for name
    fun getDrawableForName(imgName: String): Drawable? {
        // getIdentifier returns 0 for an unknown name, and getDrawable then throws
        // Resources.NotFoundException, so null comes back only when topActivity is null.
        var ret: Drawable? = null
        topActivity?.apply {
            ret = ResourcesCompat.getDrawable(
                resources,
                resources.getIdentifier(imgName, "drawable", packageName),
                null
            )
        }
        return ret
    }

    // bitmap <-> base64
    fun bitmapToBase64(photo: Bitmap?): String? {
        // A null bitmap gives null; otherwise the bitmap is JPEG-compressed at quality 100 and
        // encoded with NO_WRAP, so the string has no line breaks.
        var base64: String? = null

        photo?.apply {
            ByteArrayOutputStream().use { os ->
                compress(Bitmap.CompressFormat.JPEG, 100, os)
                os.flush()
                base64 = Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
            }
        }
        return base64
    }
    fun base64ToBitmap(encoded: String): Bitmap {
        // Flag 0 is Base64.DEFAULT; input that is not valid base64 makes decode throw
        // IllegalArgumentException.
        val decodedByte = Base64.decode(encoded, 0)
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.size)
    }

    // get degree(Exif) image rotation
    fun getImageRotateDegree(uri: Uri): Float {
        // A null stream gives a null orientation, which falls to 0f like any flipped, transposed
        // or undefined value.
        val orientation = contentResolver.openInputStream(uri)?.use {
            ExifInterface(it)
                .getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )
        }
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }

    // resize and rotate image bitmap
    fun resizeBitmap(srcBitmap: Bitmap, newWidth: Int, degree: Float = 0f): Bitmap {
        // The height keeps the aspect ratio: a 4000x3000 source with newWidth 1000 gives ratio
        // 0.25 and a 1000x750 bitmap; with degree 90 the rotated result is 750x1000.
        val ratio = newWidth.toDouble() / srcBitmap.width
        val scaled = Bitmap.createScaledBitmap(
            srcBitmap,
            newWidth,
            (srcBitmap.height * ratio).toInt(),
            true
        )
        val matrix = Matrix().apply { postRotate(degree) }
        return Bitmap.createBitmap(
            scaled,
            0, 0,
            scaled.width,
            scaled.height,
            matrix,
            true
        )
    }

    // crop and square image bitmap
    fun squareBitmap(src: Bitmap): Bitmap {
        // A bitmap that is already square is returned as the same instance, not a copy.
        if (src.width == src.height) return src

        // The source is drawn at a negative offset to crop the centre: for 400x300, squareSize is
        // 300 and x is (300-400)/2 = -50, trimming 50 pixels from each side.
        val squareSize = min(src.width, src.height)
        val newBitmap: Bitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888)
        Canvas(newBitmap).drawBitmap(
            src,
            if (src.width > squareSize) (squareSize - src.width) / 2.0f else 0.0f,
            if (src.height > squareSize) (squareSize - src.height) / 2.0f else 0.0f,
            null
        )
        return newBitmap
    }

    // add radius to bitmap
    fun roundBitmap(src: Bitmap, radius: Float): Bitmap {
        val w = src.width
        val h = src.height
        val rect = Rect(0, 0, w, h)
        val rectF = RectF(0f, 0f, w.toFloat(), h.toFloat())
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        // An opaque rounded rectangle is drawn first as a mask; SRC_IN then keeps source pixels
        // only inside it, leaving the corners transparent.
        canvas.drawRoundRect(rectF, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(src, rect, rect, paint)
        return bitmap
    }

    // save latest Myself info to local
    fun saveMyselfToLocal() {
        val gson = Gson()
        // MySelf is converted to MySelfSave, which stores sex as its id, before Gson writes it as
        // JSON.
        val json = gson.toJson(serializeMyself(mySelf))
        val saveKey = getString(R.string.myself_save)
        savePrefAs(saveKey, json)
    }

    // restrore latest Myself info from local
    fun restoreMyselfFromLocal() {
        // A MySelf that already has a non-zero id is never overwritten, and an empty stored string
        // leaves the default in place.
        if (mySelf.id == 0L) {
            val saveKey = getString(R.string.myself_save)
            val json = loadPrefAs(saveKey, "")
            if (json.isNotEmpty()) {
                val gson = Gson()
                val mss = gson.fromJson(json, MySelfSave::class.java)
                // deserializeMyself passes fields in constructor order and turns sexId back into a
                // UserSex through fromId, so a new field must be added to both converters.
                mySelf = deserializeMyself(mss)
            }
        }
    }

    // send Adjust tracking events
    fun adjustSendRegisterEvent() {
        Adjust.trackEvent(AdjustEvent(Constants.ADJUST_REGISTER_ID))
    }
    /**
     * Sends up to three events: the count token, the number token when it is not null, and the
     * amount token carrying price as revenue in currency, which defaults to JPY.
     */
    fun adjustSendPurchaseEvent(count: String, number: String?, amount: String, price: Double, currency: String = "JPY") {
        // count
        Adjust.trackEvent(AdjustEvent(count))
        // number
        number?.let { Adjust.trackEvent(AdjustEvent(it)) }
        // amount
        val purchaseEvent = AdjustEvent(amount)
        purchaseEvent.setRevenue(price, currency)
        Adjust.trackEvent(purchaseEvent)
    }

    // serialize Myself to MySelfSave
    private fun serializeMyself(myself: MySelf): MySelfSave = MySelfSave(
        myself.id,
        myself.target,
        myself.name,
        myself.serial,
        myself.token,
        myself.sex.id,
        myself.registered,
        myself.purchaser,
        myself.active,
        myself.push,
        myself.msgPush,
        myself.cityDisplay,
        myself.maintenance,
        myself.tokenRefresh,
    )

    // deserialize MySelfSave to Myself
    private fun deserializeMyself(mss: MySelfSave): MySelf = MySelf(
        mss.id,
        mss.target,
        mss.name,
        mss.serial,
        mss.token,
        UserSex.fromId(mss.sexId),
        mss.registered,
        mss.purchaser,
        mss.active,
        mss.push,
        mss.msgPush,
        mss.cityDisplay,
        mss.maintenance,
        mss.tokenRefresh,
    )

    // Application's Life Cycle callback
    private class ApplicationLifecycleCallbacks : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        // Only resume and pause do anything; they keep Adjust's session tracking in step with the
        // foreground activity.
        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }
        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}

// get self Application insatance
fun Context.getMyApp(): AppCommon = this.applicationContext as AppCommon

// toast show
fun Context.showToast(msg: String, isLong: Boolean = true) {
    // isLong defaults to true, so callers get LENGTH_LONG unless they pass false.
    val length = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    Toast.makeText(this, msg, length).show()
}
