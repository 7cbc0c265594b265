/*
 * A progress dialog that the user cannot close. Its dismiss always goes through
 * dismissAllowingStateLoss, so closing it is not tied to whether the host has saved its state.
 */
package net.garvilin.app.ontime.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import net.garvilin.app.ontime.R

/**
 * 通信中に表示するダイアログ
 */
class LoadingDialog : DialogFragment() {

    init {
        // With isCancelable false, back and outside taps do nothing; only code that calls dismiss
        // closes it.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.progress_dialog, container, false)

    // The answer may come after the screen has saved its state.
    override fun dismiss() {
        dismissAllowingStateLoss()
    }
}
