/*
 * Shows the platform date picker in a dialog fragment, starting on the calendar's date and handing
 * the chosen date to the listener set by newInstance. Optional max_date and min_date arguments, in
 * epoch milliseconds, bound the picker. Without either, the latest selectable date is ten years
 * before today.
 */
package com.it.postman.util

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.it.postman.R
import java.util.Calendar

/**
 * The calendar and listener are given to the instance by newInstance and are not in the fragment
 * arguments, so a picker that the system makes again without them closes at once.
 */
class DatePickerFragment : DialogFragment() {
    /**
     * onCreateDialog fills these from mCalendar. They hold the day, the zero-based month and the
     * year, which are the forms DatePickerDialog takes for its initial date.
     */
    private var day: Int = 0
    private var month: Int = 0
    private var year: Int = 0
    private var mCalendar: Calendar? = null
    private var mOnDateSetListener: DatePickerDialog.OnDateSetListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With showsDialog off, the fragment no longer asks onCreateDialog for a dialog, so the
        // mCalendar!! there is not reached.
        if (mCalendar == null) { showsDialog = false; dismissAllowingStateLoss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        day = mCalendar!!.get(Calendar.DAY_OF_MONTH)
        month = mCalendar!!.get(Calendar.MONTH)
        year = mCalendar!!.get(Calendar.YEAR)

        var maxDate: Long = 0
        var minDate: Long = 0
        // A value of 0, whether absent or given, means no bound. Only one bound is applied, and
        // max_date wins when both are set.
        if (arguments != null) {
            maxDate = arguments!!.getLong("max_date", 0)
            minDate = arguments!!.getLong("min_date", 0)
        }
        val datePickerDialog = DatePickerDialog(requireActivity(), R.style.DialogTheme, mOnDateSetListener, year, month, day)
        datePickerDialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        try {
            val c = Calendar.getInstance()

            if (maxDate != 0.toLong()) {
                c.set(Calendar.YEAR, c.get(Calendar.YEAR))
                datePickerDialog.datePicker.maxDate = maxDate
            } else if (minDate != 0.toLong()) {
                c.set(Calendar.YEAR, c.get(Calendar.YEAR))
                datePickerDialog.datePicker.minDate = minDate
            } else {
                // no limits given: latest selectable date is ten years back
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 10)
                // For example, if the picker opens on 15 March of year Y, the last selectable day
                // is 15 March of year Y minus ten.
                datePickerDialog.datePicker.maxDate = c.timeInMillis
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Below Lollipop the window background is made transparent; newer versions keep the
        // theme's background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            datePickerDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        datePickerDialog.setCanceledOnTouchOutside(false)

        return datePickerDialog
    }



    companion object {
         fun newInstance(activity: Activity, calendar: Calendar, onDateSetListener: DatePickerDialog.OnDateSetListener):
                DatePickerFragment {
            return DatePickerFragment().apply {
                mCalendar = calendar
                mOnDateSetListener = onDateSetListener
            }
        }
    }
}
