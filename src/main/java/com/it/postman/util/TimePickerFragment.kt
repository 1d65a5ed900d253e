package com.it.postman.util

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class TimePickerFragment : DialogFragment() {
    private var hour = 0
    private var min = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Hour is read as 0 to 23 from the calendar given to newInstance; only its value is taken,
        // so picking a time does not change that calendar.
        hour= mCalendar!!.get(Calendar.HOUR_OF_DAY)
        min= mCalendar!!.get(Calendar.MINUTE)
        // Passing false shows a 12-hour clock with AM/PM.
        return TimePickerDialog(mActivity!!,
            android.R.style.Theme_Holo_Light_Dialog,
            mOnTimeSetListener,
            hour,
            min,
            false).apply {
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                window!!.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

            }else window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }.apply {
            // Applies the transparent background again, whatever the branch above did.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

    }

    companion object {

        private var mOnTimeSetListener: TimePickerDialog.OnTimeSetListener? = null
        private var mCalendar: Calendar? = null
        private var mActivity: Activity? = null

        /**
         * Stores its arguments in companion fields shared by every instance; a later call replaces
         * them for all, and onCreateDialog fails with a null error if run before any call.
         */
        fun newInstance(activity: Activity, calendar: Calendar, onTimeSetListener: TimePickerDialog.OnTimeSetListener): TimePickerFragment {
            mActivity = activity
            mCalendar = calendar
            mOnTimeSetListener = onTimeSetListener
            return TimePickerFragment()
        }
    }
}
