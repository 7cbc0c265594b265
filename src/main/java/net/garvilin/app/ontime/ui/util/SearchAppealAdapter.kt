/*
 * Builds one row per appeal category, with its label and a spinner over its items plus a leading
 * blank choice. Picking a choice writes that option's value into the appeal's selected field, so
 * myList itself holds the choices made in the form.
 */
package net.garvilin.app.ontime.ui.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.TextView
import net.garvilin.app.ontime.Constants
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.model.entity.Appeal

/**
 * こだわり条件の行 / 各カテゴリの項目をスピナーで選び、selectedに書く
 */
class SearchAppealAdapter(
    private val context: Context,
    private val itemResource: Int,
    private val dropDownResource: Int,
    val myList: ArrayList<Appeal>,
) : BaseAdapter() {
    override fun getCount(): Int = myList.size
    override fun getItem(position: Int): Any = myList[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_search_appeal, parent, false)
        val appeal = myList[position]
        view.findViewById<TextView>(R.id.tvAplLabelSchDtl).text = appeal.label
        // A new option list and adapter are built on every getView, with the blank first under
        // OPTION_BLANK.
        val options = arrayListOf(Option(Constants.OPTION_BLANK, "")).apply { addAll(appeal.items) }
        view.findViewById<Spinner>(R.id.spAplItemSchDtl).apply {
            adapter = SelectAdapter(context, itemResource, options).apply { setDropDownViewResource(dropDownResource) }
            // Selects the option whose value equals selected. If items have values 3 and 5 and
            // selected is 5, index 2 is chosen. When nothing matches, indexOfFirst gives -1, which
            // is raised to 0, the blank.
            setSelection(options.indexOfFirst { it.value == appeal.selected }.coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The listener is set after setSelection, and it writes into the Appeal object
                    // shared with myList.
                    appeal.selected = options[position].value
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        return view
    }
}
