/*
 * Sizes a ListView to the summed height of all its adapter rows. An exact height spec is kept as
 * given; otherwise every row is measured, dividers are added, and an AT_MOST limit caps the total.
 */
package net.garvilin.app.ontime.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView

class NoScrollListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ListView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This runs first so measuredWidth, and measuredHeight in the EXACTLY case, are set before
        // being read below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSpec = MeasureSpec.getSize(heightMeasureSpec)

        if (heightMode == MeasureSpec.EXACTLY) {
            heightSpec = measuredHeight
        } else {
            var totalHeight = 0
            val adapter = adapter
            if (adapter != null && !adapter.isEmpty) {
                for (i in 0 until adapter.count) {
                    // With no view to recycle, a fresh row is requested on every measure pass, so
                    // the cost grows with adapter.count.
                    val listItem = adapter.getView(i, null, this)
                    if (listItem is ViewGroup)
                        listItem.layoutParams =
                            AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Rows get the list's own specs, so an AT_MOST height also bounds each row.
                    listItem.measure(widthMeasureSpec, heightMeasureSpec)
                    totalHeight += listItem.measuredHeight
                }
                // Dividers sit between rows only. For 3 rows of 40 px and a 2 px divider: 120 + 4 = 124.
                totalHeight += dividerHeight * (adapter.count - 1)
            }
            // With an AT_MOST limit of 100 and a 124 px total, 100 is reported; UNSPECIFIED
            // reports the full 124.
            heightSpec = if (heightMode == MeasureSpec.AT_MOST) {
                totalHeight.coerceAtMost(heightSpec)
            } else {
                totalHeight
            }
        }

        setMeasuredDimension(measuredWidth, heightSpec)
    }
}
