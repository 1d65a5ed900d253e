package com.it.postman.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import com.it.postman.R

class DialogProgress(context: Context) : Dialog(context) {

    companion object {
        var instance: DialogProgress? = null

        /**
         * Creates the dialog on the first call only; later calls return that same dialog, still
         * bound to the context passed first.
         */
        fun getInstance(context: Context): DialogProgress? {
            if (instance == null) {
                synchronized(DialogProgress::class) {
                    instance = DialogProgress(
                        context
                    )
                }
            }
            return instance
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.progress_loader)
        // The back key cancels the loader, but taps outside it do not.
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        // A transparent window lets the layout's own shape show instead of the default dialog
        // frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
