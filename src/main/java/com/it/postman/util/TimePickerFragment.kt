/*
 * Shows a time picker dialog that starts at a calendar's hour and minute and sends the chosen time
 * to the caller's listener. newInstance fills the fields that onCreateDialog reads, and onCreate
 * runs first to drop a picker with no calendar.
 */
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

/**
 * The calendar and listener are given to the instance by newInstance, so a picker that the system
 * makes again without them closes at once.
 */
class TimePickerFragment : DialogFragment() {
    private var hour = 0
    private var min = 0
    private var mOnTimeSetListener: TimePickerDialog.OnTimeSetListener? = null
    private var mCalendar: Calendar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turning off showsDialog before dismissing keeps the fragment from building its dialog,
        // so the mCalendar!! reads in onCreateDialog are never reached.
        if (mCalendar == null) { showsDialog = false; dismissAllowingStateLoss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // A calendar set to 14:05 gives hour 14 and min 5, and the false below shows them on a
        // 12-hour clock as 2:05 PM.
        hour= mCalendar!!.get(Calendar.HOUR_OF_DAY)
        min= mCalendar!!.get(Calendar.MINUTE)
        return TimePickerDialog(requireActivity(),
            android.R.style.Theme_Holo_Light_Dialog,
            mOnTimeSetListener,
            hour,
            min,
            false).apply {
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                window!!.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

            }else window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }.apply {
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

    }

    companion object {

        fun newInstance(activity: Activity, calendar: Calendar, onTimeSetListener: TimePickerDialog.OnTimeSetListener): TimePickerFragment {
            return TimePickerFragment().apply {
                // The picker only reads the calendar when its dialog is built, and the listener is
                // handed unchanged to TimePickerDialog.
                mCalendar = calendar
                mOnTimeSetListener = onTimeSetListener
            }
        }
    }
}
