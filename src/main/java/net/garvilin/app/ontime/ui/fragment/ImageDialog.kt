/*
 * A dialog with an image header, a coloured body and one button, built from data set with
 * setDialogParams before showing. onClosed runs whether the dialog closes by the button or is
 * cancelled by back or an outside tap. When no data was set, the dialog dismisses itself on view
 * creation without calling onClosed.
 */
package net.garvilin.app.ontime.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.model.entity.ImageDialogData

/**
 * 画像付きのダイアログ / ボタンでも戻るでも、閉じたときにonClosedを呼ぶ
 */
class ImageDialog : DialogFragment() {

    private var data: ImageDialogData? = null
    /**
     * Called once per close: dismiss() does not trigger onCancel, so the button path and the
     * cancel path never both run it.
     */
    var onClosed: (() -> Unit)? = null

    fun setDialogParams(data: ImageDialogData) {
        this.data = data
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.image_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val data = data ?: return dismiss()
        // imgRId is a drawable resource id that is set directly on the header image.
        view.findViewById<ImageView>(R.id.ivHeaderImgDlg).setImageResource(data.imgRId)
        view.findViewById<TextView>(R.id.tvMsgImgDlg).apply {
            text = data.body
            setTextColor(ContextCompat.getColor(requireContext(), data.colRId))
        }
        view.findViewById<Button>(R.id.btAcptImgDlg).apply {
            text = data.btnText
            setOnClickListener {
                dismiss()
                onClosed?.invoke()
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Runs after the framework's cancel handling, on the same path that back and outside taps
        // take.
        onClosed?.invoke()
    }
}
