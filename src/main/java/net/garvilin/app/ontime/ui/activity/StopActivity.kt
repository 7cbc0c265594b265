/*
 * Shows why use of the app is stopped, using the self record restored from local storage; the
 * maintenance notice appears unless the account is inactive.
 */
package net.garvilin.app.ontime.ui.activity

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp

class StopActivity : AppCompatActivity() {
    private val tvStop by lazy { findViewById<TextView>(R.id.tvReasonStop) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop)

        getMyApp().restoreMyselfFromLocal()
        var reason = ""
        if (getMyApp().mySelf.maintenance) {
            reason = getString(R.string.maintenance_info)
        }
        // Checked last, so the disable notice replaces the maintenance notice; with neither set
        // the text is empty.
        if (!getMyApp().mySelf.active) {
            reason = getString(R.string.disable_info)
        }
        tvStop.text = reason
    }
}
