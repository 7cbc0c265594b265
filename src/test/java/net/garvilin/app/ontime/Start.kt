/*
 * Each step prints the screen it reaches, so the run reads as a transcript rather than a set of
 * assertions; only the cast and the waits can fail it. tapIcon builds whatever activity the
 * package's launch intent names, lets its timers run, answers a storage request if one was made
 * and returns the next screen. show prints that screen once no loading dialog is left. One server
 * serves both taps, so the second tap meets the user the form just registered.
 */
package net.garvilin.app.ontime

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import net.garvilin.app.ontime.ui.activity.MakeProfileActivity
import net.garvilin.app.ontime.ui.fragment.LoadingDialog
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command: the stand-in server on 127.0.0.1, the launcher activity started as a
 * tap on the icon would, the storage prompt answered, each screen printed with its visible texts.
 * A new user fills in the profile form and registers; a second tap on the icon then logs in.
 */
class Start : AppTestBase() {

    private fun show(activity: Activity) {
        val fragments = (activity as? AppCompatActivity)?.supportFragmentManager
        // Printing only after every LoadingDialog is gone keeps texts that wait on the server from
        // showing empty.
        waitFor("${activity.javaClass.simpleName} loaded") { fragments?.fragments.orEmpty().none { it is LoadingDialog } }
        println("=== ${activity.javaClass.simpleName}\n" + texts(activity.window.decorView).prependIndent("  "))
        fragments?.fragments?.filterIsInstance<DialogFragment>()?.forEach {
            println("  [dialog]\n" + texts(it.requireView()).prependIndent("    "))
        }
    }

    private fun tapIcon(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, intent).setup().get()
        show(splash)
        // Runs main-looper tasks due within two seconds, so the splash screen's delayed work has
        // happened before the permission check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Robolectric does not answer permission prompts, so the grant is made and the result
        // delivered by hand, with request code 1.
        if (shadowOf(splash).lastRequestedPermission != null) {
            println("--- storage permission: allowed")
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            splash.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        return nextActivity(splash).also { show(it) }
    }

    @Test
    fun run() {
        println("stand-in server at ${server.url}")
        // A fresh serial is not registered, so the first launch must land on the profile form; the
        // cast fails otherwise.
        val profile = tapIcon() as MakeProfileActivity
        waitFor("years") { profile.findViewById<Spinner>(R.id.spYearMakePref).adapter.count > 1 }
        println("--- filling in the profile")
        profile.findViewById<EditText>(R.id.etNameMakeProf).setText("はなこ")
        fun choose(id: Int, position: Int) = select(profile, id, position)
        listOf(R.id.spYearMakePref, R.id.spMonthMakeProf, R.id.spPrefectureMakeProf).forEach { choose(it, 0) }
        choose(R.id.spSexMakeProf, 2)
        // Year position 10 lies well past the newest year, so the server's under-18 check passes.
        choose(R.id.spYearMakePref, 10)
        choose(R.id.spMonthMakeProf, 5)
        choose(R.id.spDayMakeProf, 5)
        choose(R.id.spPrefectureMakeProf, 1)
        waitFor("cities") { profile.findViewById<Spinner>(R.id.spCityMakeProf).adapter.count > 1 }
        choose(R.id.spCityMakeProf, 1)
        profile.findViewById<CheckBox>(R.id.cbAgreeMakeProf).performClick()
        profile.findViewById<Button>(R.id.btRegisterMakeProf).performClick()
        show(nextActivity(profile))
        println("--- tapping the icon again")
        // The same serial, now registered, goes through the launch again, and the screen it
        // reaches is printed.
        tapIcon()
    }
}
