package net.garvilin.app.ontime.ui.base

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * 各フラグメントの基底クラス
 */
open class FragmentBase : Fragment() {
    val myContext: Context get() = requireContext()
}
