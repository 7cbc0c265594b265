/*
 * A dialog with a title, a coloured body and one button, filled from data set with setDialogParams
 * before showing. The button dismisses and then calls myListener. When no data was set, the dialog
 * dismisses itself as soon as its view is created.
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
import net.garvilin.app.ontime.model.entity.GeneralDialogData

/**
 * タイトル、本文、ボタン一つのダイアログ
 */
class GeneralDialog : DialogFragment() {

    interface DialogCallbackListener {
        fun onPositiveClicked()
    }

    private var data: GeneralDialogData? = null
    /**
     * Public and optional; while it is null the button only closes the dialog.
     */
    var myListener: DialogCallbackListener? = null

    fun setDialogParams(data: GeneralDialogData) {
        this.data = data
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.general_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Returning dismiss() closes the dialog and skips filling the views when data was never
        // set.
        val data = data ?: return dismiss()
        view.findViewById<TextView>(R.id.tvHeaderGenDlg).text = data.title
        view.findViewById<TextView>(R.id.tvMsgGenDlg).apply {
            text = data.body
            // colRId is a color resource id and is resolved through the context.
            setTextColor(ContextCompat.getColor(requireContext(), data.colRId))
        }
        view.findViewById<Button>(R.id.btAcptGenDlg).apply {
            text = data.btnText
            setOnClickListener {
                dismiss()
                myListener?.onPositiveClicked()
            }
        }
    }
}
