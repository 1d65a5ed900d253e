package com.it.postman.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import com.it.postman.R

/**
 * Loader dialog built from progress_loader; Back closes it.
 */
class DialogProgress(context: Context) : Dialog(context) {

    companion object {
        var instance: DialogProgress? = null
        private var instanceContext: Context? = null

        /**
         * Creates the dialog on the first call and whenever a different context is passed; later
         * calls with the same context return that same dialog.
         */
        fun getInstance(context: Context): DialogProgress? {
            // Compared by identity, so each new Activity or Context gets its own dialog instead of
            // reusing one tied to another window.
            if (instance == null || instanceContext !== context) {
                synchronized(DialogProgress::class) {
                    instance = DialogProgress(
                        context
                    )
                    instanceContext = context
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
