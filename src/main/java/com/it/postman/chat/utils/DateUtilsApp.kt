package com.it.postman.chat.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Chat dates: messages keep their time as epoch milliseconds in a string. */
object DateUtilsApp {

    fun parseDate(date: String?): Date? = com.it.postman.util.DateUtilsApp.parseDate(date)

    fun getCurrentDateTimeMS(): Long = Calendar.getInstance().timeInMillis

    /** The day label shown between messages: "Today", "Yesterday" or the date. */
    fun getTimeLog(dateTimeMs: String): String {
        // A value that cannot be parsed gives an empty label.
        val date = parseDate(dateTimeMs) ?: return ""
        val day = Calendar.getInstance()
        day.time = date
        val today = Calendar.getInstance()
        if (sameDay(day, today)) return "Today"
        // Calendar.add rolls the year over, so on 1 January "Yesterday" matches 31 December of the
        // year before.
        today.add(Calendar.DAY_OF_YEAR, -1)
        if (sameDay(day, today)) return "Yesterday"
        return SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date)
    }

    /**
     * DAY_OF_YEAR repeats every year, so the year has to match too.
     */
    private fun sameDay(a: Calendar, b: Calendar) =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}
