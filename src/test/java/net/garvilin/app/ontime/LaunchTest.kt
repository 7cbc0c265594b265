/*
 * Tests where the splash screen leads: to profile making for a new serial, to the main screen for
 * a registered one, to a stop screen during maintenance, to an offline screen without a network,
 * and to the target of a tapped notification. The launch helper builds the splash, moves the main
 * looper clock two seconds, and then delivers the storage permission answer by hand. A known
 * serial is seeded by writing it to the user_serial preference and registering it on the server
 * with login. Each test then reads the intent the splash or a running screen starts through
 * nextScreen.
 */
package net.garvilin.app.ontime

import android.Manifest
import android.content.pm.PackageManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import net.garvilin.app.ontime.enumerate.FcmAction
import net.garvilin.app.ontime.ui.activity.FunctionActivity
import net.garvilin.app.ontime.ui.activity.InformationActivity
import net.garvilin.app.ontime.ui.activity.MessageActivity
import net.garvilin.app.ontime.ui.activity.MainActivity
import net.garvilin.app.ontime.ui.activity.MakeProfileActivity
import net.garvilin.app.ontime.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LaunchTest : AppTestBase() {

    /**
     * idleFor advances the paused main looper by two seconds so the splash's delayed work runs.
     * The permission answer is then passed in by hand with request code 1, matching what was
     * granted on the shadow application.
     */
    private fun launch(grant: Boolean = true): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        splash.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        return splash
    }

    @Test
    fun newSerialGoesToProfileMaking() {
        val splash = launch()
        // With no serial stored, the server sees a new serial, and the splash must lead to profile
        // making.
        assertEquals(MakeProfileActivity::class.java.name, nextScreen(splash).component!!.className)
    }

    @Test
    fun splashLeftBeforeItsTwoSecondsGoesOnOnceBack() {
        // The permission is granted beforehand because this test never delivers a permission
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // left before it is shown, so no title animation moves the clock on
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().start().resume()
        // Idling while the splash is stopped must not let it move on; only the resumed splash does
        // so after another two seconds.
        splash.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        splash.restart().start().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MakeProfileActivity::class.java.name, nextScreen(splash.get()).component!!.className)
    }

    @Test
    fun registeredSerialGoesToMain() {
        // The stored serial and the one registered through login match, so the splash finds a
        // registered user.
        app.savePrefAs(app.getString(R.string.user_serial), "serial-known")
        login("serial-known")
        // Even with the permission denied, the splash goes on, and nextScreen skips intents
        // without a component, such as the permission prompt.
        val splash = launch(grant = false)
        assertEquals(MainActivity::class.java.name, nextScreen(splash).component!!.className)
    }

    @Test
    fun stoppedUserSeesTheReason() {
        app.savePrefAs(app.getString(R.string.user_serial), "serial-known")
        login("serial-known")
        // Server state is changed under the lock the tests use around it, because the server
        // answers on other threads.
        synchronized(server) { server.maintenance = true }
        val stop = nextActivity(launch(grant = false))
        // The stop screen shows the maintenance text from resources as its reason.
        assertEquals(app.getString(R.string.maintenance_info), stop.findViewById<TextView>(R.id.tvReasonStop).text.toString())
    }

    @Test
    fun offlineRetryStartsTheSplashAgain() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // The current network info is kept so it can be restored, then cleared so the splash sees
        // no connection.
        @Suppress("DEPRECATION") val online = manager.activeNetworkInfo
        val network = shadowOf(manager)
        network.setActiveNetworkInfo(null)
        val splash = launch(grant = false)
        val offline = nextActivity(splash)
        offline.findViewById<Button>(R.id.btRetryOffline).performClick()
        // A retry while still offline leaves the offline screen open.
        assertFalse(offline.isFinishing)
        network.setActiveNetworkInfo(online)
        offline.findViewById<Button>(R.id.btRetryOffline).performClick()
        // Once the network is back, a retry finishes both the offline screen and the old splash
        // and starts a fresh splash.
        assertTrue(offline.isFinishing && splash.isFinishing)
        assertEquals(SplashActivity::class.java.name, nextScreen(offline).component!!.className)
    }

    /**
     * Builds the splash from the extras a notification tap carries: the exec flag, the action id
     * and the target id, each under its string-resource key.
     */
    private fun tapNotification(action: FcmAction, target: Long) =
        Robolectric.buildActivity(SplashActivity::class.java, Intent(app, SplashActivity::class.java)
            .putExtra(app.getString(R.string.fcm_action_exec), true)
            .putExtra(app.getString(R.string.fcm_action_id), action.id)
            .putExtra(app.getString(R.string.fcm_target_id), target)).setup().get()

    @Test
    fun notificationTapOpensItsScreenAtOnceWhenRunningElseOnTheMainScreenOnce() {
        login()
        val running = startActivity<FunctionActivity>()
        // With FunctionActivity running, the tap makes that running screen start the action's
        // screen at once, passing the target on as intent_target_id.
        tapNotification(FcmAction.MSG_OPEN, 7L)
        val message = nextScreen(running)
        assertEquals(MessageActivity::class.java.name, message.component!!.className)
        assertEquals(7L, message.getLongExtra(app.getString(R.string.intent_target_id), 0L))
        tapNotification(FcmAction.INFO_OPEN, 0L)
        assertEquals(InformationActivity::class.java.name, nextScreen(running).component!!.className)

        // Clearing topActivity makes the app look as if no screen is running, so the tapped action
        // is left for MainActivity to run when it starts.
        app.topActivity = null
        tapNotification(FcmAction.INFO_OPEN, 0L)
        val main = startActivity<MainActivity>()
        assertEquals(InformationActivity::class.java.name, nextScreen(main).component!!.className)
        // After running the action, the exec preference reads false; the true default means a
        // missing key would fail the check.
        assertFalse(app.loadPrefAs(app.getString(R.string.fcm_action_exec), true))
        val again = startActivity<MainActivity>()
        // A second main screen starts nothing, so a stored action runs only once.
        assertNull(generateSequence { shadowOf(again).nextStartedActivity }.firstOrNull { it.component != null })

        // a message action without its target opens no thread
        app.topActivity = null
        tapNotification(FcmAction.MSG_OPEN, 0L)
        val noTarget = startActivity<MainActivity>()
        // A message action with target 0 starts no screen from the main screen.
        assertNull(generateSequence { shadowOf(noTarget).nextStartedActivity }.firstOrNull { it.component != null })
    }
}
