package com.it.postman.util

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Date helpers for server dates ("yyyy-MM-dd HH:mm:ss", UTC) and epoch milliseconds. */
object DateUtilsApp {

    /** Reads a server date, a plain "yyyy-MM-dd" day or epoch milliseconds; null when none fits. */
    fun parseDate(date: String?): Date? {
        if (date.isNullOrBlank()) return null
        // A string of only digits is always read as epoch milliseconds, never as a date.
        date.trim().toLongOrNull()?.let { return Date(it) }
        // The longer pattern must come first: parse need not use the whole text, so "yyyy-MM-dd"
        // would also accept a full date-time and drop its time.
        for (pattern in arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            try {
                // A new format on each call, because SimpleDateFormat is not thread-safe.
                val format = SimpleDateFormat(pattern, Locale.ENGLISH)
                format.timeZone = TimeZone.getTimeZone("UTC")
                return format.parse(date.trim())
            } catch (e: Exception) {
            }
        }
        return null
    }

    fun getDateFromString(format: SimpleDateFormat, date: String): Date = format.parse(date)!!

    fun getUTCFormattedDateTimeString(format: SimpleDateFormat, date: Date): String {
        // Changes the caller's format to UTC, and it stays UTC after this returns.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    fun getUTCCurrentDateTimeMS(): Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis

    /** Clock time of a message whose date is stored as epoch milliseconds. */
    fun getUpdateTime(dateTime: String): String {
        val date = parseDate(dateTime) ?: return ""
        // Device zone and locale on a 12-hour clock, e.g. "03:05 PM"; empty when the date can't be
        // read.
        return SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date)
    }

    fun getDateDifference(time: Long): String =
            DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

    fun isToday(time: Long): Boolean = DateUtils.isToday(time)
}
