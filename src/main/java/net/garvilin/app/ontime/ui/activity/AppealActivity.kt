/*
 * Shows the appeal layout and hands its back button to ActivityBase's shared click handling.
 */
package net.garvilin.app.ontime.ui.activity

import android.os.Bundle
import android.widget.ImageButton
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.ui.base.ActivityBase

/**
 * マイページから開く画面 / 見出しと戻るボタン
 */
class AppealActivity : ActivityBase() {
    /**
     * Looked up lazily at first use, which comes after setContentView.
     */
    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackApel) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appeal)
        ibBack.setOnClickListener(this)
    }
}
