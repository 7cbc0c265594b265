package net.garvilin.app.ontime.ui.util

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Optionのスピナー用アダプタ / 渡したリストをそのまま表示する
 */
class SelectAdapter(context: Context, resource: Int, list: ArrayList<Option>) : ArrayAdapter<Option>(context, resource, list)
