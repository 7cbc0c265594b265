/*
 * Binds label and value pairs to rows, with the first of each pair as the label and the second as
 * the value. myList is read on each call, so changes to it show after notifyDataSetChanged.
 */
package net.garvilin.app.ontime.ui.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import net.garvilin.app.ontime.R

/**
 * プロフィールの項目名と値の行
 */
class BrowseAppealAdapter(private val context: Context, val myList: ArrayList<Pair<String, String>>) : BaseAdapter() {
    override fun getCount(): Int = myList.size
    override fun getItem(position: Int): Any = myList[position]
    /**
     * Positions serve as ids, so an id does not follow an item when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reused rows get both texts set again, so no text from an earlier row remains.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_browse_appeal, parent, false)
        view.findViewById<TextView>(R.id.tvAplLabelBwPf).text = myList[position].first
        view.findViewById<TextView>(R.id.tvAplValueBwPf).text = myList[position].second
        return view
    }
}
