/*
 * A dialog with a title, a coloured body and two buttons, filled from data set with
 * setDialogParams before showing. Each button dismisses first and then calls the matching listener
 * method. Both fields are plain properties that are not saved with the fragment, so a dialog
 * recreated by the system has no data and closes itself.
 */
package net.garvilin.app.ontime.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.model.entity.ConfirmDialogData

/**
 * OKとキャンセルの確認ダイアログ
 */
class ConfirmDialog : DialogFragment() {

    interface DialogCallbackListener {
        fun onPositiveClicked()
        fun onNegativeClicked()
    }

    /**
     * Null until setDialogParams is called; onViewCreated dismisses at once when it is still null.
     */
    private var data: ConfirmDialogData? = null
    private var listener: DialogCallbackListener? = null

    fun setDialogParams(data: ConfirmDialogData) {
        this.data = data
    }

    fun setMyListener(listener: DialogCallbackListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.confirm_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // dismiss() returns Unit, so this both closes the dialog and leaves onViewCreated when no
        // data was given.
        val data = data ?: return dismiss()
        view.findViewById<TextView>(R.id.tvHeaderCnfDlg).text = data.title
        view.findViewById<TextView>(R.id.tvMsgCnfDlg).apply {
            text = data.body
            // colRId is a color resource id and is resolved here, not a raw colour value.
            setTextColor(ContextCompat.getColor(requireContext(), data.colRId))
        }
        view.findViewById<Button>(R.id.btAcceptCnfDlg).apply {
            text = data.okText
            setOnClickListener {
                dismiss()
                // With no listener set, a tap only closes the dialog.
                listener?.onPositiveClicked()
            }
        }
        view.findViewById<Button>(R.id.btDenyCnfDlg).apply {
            text = data.cancelText
            setOnClickListener {
                dismiss()
                listener?.onNegativeClicked()
            }
        }
    }
}
