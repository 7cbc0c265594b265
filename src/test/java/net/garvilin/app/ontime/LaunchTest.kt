package net.garvilin.app.ontime

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import net.garvilin.app.ontime.ui.activity.MainActivity
import net.garvilin.app.ontime.ui.activity.MakeProfileActivity
import net.garvilin.app.ontime.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LaunchTest : AppTestBase() {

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
        assertEquals(MakeProfileActivity::class.java.name, nextScreen(splash).component!!.className)
    }

    @Test
    fun registeredSerialGoesToMain() {
        app.savePrefAs(app.getString(R.string.user_serial), "serial-known")
        login("serial-known")
        val splash = launch(grant = false)
        assertEquals(MainActivity::class.java.name, nextScreen(splash).component!!.className)
    }
}
