/*
 * Shown when another screen finds no connection. Retry does nothing while still offline. Otherwise
 * it restarts the recorded top activity, finishes that old instance and closes itself.
 */
package net.garvilin.app.ontime.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.ui.base.ActivityBase

/**
 * オフライン画面 / 再試行でオンラインなら、送り元の画面をやり直す
 */
class OfflineActivity : ActivityBase() {
    private val tvInfo by lazy { findViewById<TextView>(R.id.tvInfoOffline) }
    private val btRetry by lazy { findViewById<Button>(R.id.btRetryOffline) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline)
        tvInfo.text = getString(R.string.offline_info)
        btRetry.setOnClickListener {
            if (isOffline()) return@setOnClickListener
            getMyApp().topActivity?.let {
                // Copies the old intent, so its extras such as the target id carry over, and aims
                // it at the same activity class.
                startActivity(Intent(it.intent).setClass(this, it.javaClass))
                it.finish()
            }
            finish()
        }
    }
}
