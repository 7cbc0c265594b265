// Stand-in for me.mattak.moment, which no registry serves: only the members that
// MakeProfileActivity calls, read from the device's clock.
package me.mattak.moment

import java.util.Calendar

class Moment {
    private val calendar = Calendar.getInstance()

    /** Month of the year, 1 to 12. */
    val month: Int get() = calendar.get(Calendar.MONTH) + 1

    /** Day of the month. */
    val day: Int get() = calendar.get(Calendar.DAY_OF_MONTH)
}
