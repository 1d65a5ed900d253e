/*
 * Launch activity that shows the Splash fragment in its container and handles the shared header
 * and back navigation. onCreate reads the launch extras, starts BaseUrlTask and hands the extras
 * to Splash through the inherited replaceFragment. The header image and the system Back key both
 * end in onBackPressed. It ignores Back on Splash, pops the back stack when it has entries, and
 * otherwise asks before finishing. setHeaderVisibility and showSnackBar are public helpers acting
 * on this activity's views.
 */
package com.it.postman

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.it.postman.dialog.DialogConfirm
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.ui.Splash
import com.it.postman.util.Utilities

class StartActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_start)

            // Only below Android O does this code force the screen to portrait.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            if(intent!=null)
                bundle = intent.extras

            BaseUrlTask(this@StartActivity,false).getData()
            hideKeyboard(this@StartActivity)
            utilities = Utilities.getInstance(this)
            fragment = Splash()
            // The launch extras, or null when the intent carries none, become Splash's arguments.
            fragment!!.arguments = bundle
            findViewById<ImageView>(R.id.ivOptionHeader).setOnClickListener(this)
            // The tag "Splash" is what onBackPressed matches to block Back on this screen.
            replaceFragment(R.id.container,fragment!!, "Splash")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setHeaderVisibility(visibility: Int) {
        val rlHeader: RelativeLayout = findViewById(R.id.rlHeader)
        rlHeader.visibility = visibility
    }

    override fun onClick(view: View?) {
        // The header image works as a back button; the soft keyboard is hidden first so it does
        // not stay open over the previous screen.
        if (view === findViewById<ImageView>(R.id.ivOptionHeader)) {
            val view = this.currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        try {
            val active_fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.container)
            // If the container holds no fragment, !! throws, and the catch below leaves Back with
            // no effect.
            val fragment_tag = active_fragment !!.tag

            if (fragment_tag != null && fragment_tag == "Splash") {

            }
            else if (supportFragmentManager.backStackEntryCount > 0) {
                super.onBackPressed()
            }
            else {
                // With nothing left to pop, Back asks for confirmation; only Yes finishes the
                // activity, and No leaves it as it is.
                DialogConfirm (
                    this@StartActivity,
                    resources.getString(R.string.exit_confirm),
                    object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            finish()
                        }

                        override fun onNo() {

                        }
                    }
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showSnackBar(message: String) {
        try {
            val snackbar: Snackbar = Snackbar
                .make(
                    findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT
                )
                .setAction("Action", null)
            // The snackbar's own text view is found by the Material library id so its text can be
            // set to white on the translucent background.
            val sbView: View? = snackbar.view
            val textView = sbView!!
                .findViewById(com.google.android.material.R.id.snackbar_text) as TextView
            textView.setTextColor(ContextCompat.getColor(this@StartActivity, R.color.white))
            sbView.setBackgroundColor(ContextCompat.getColor(this@StartActivity, R.color.transparent_blur))
            snackbar.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from onCreate before the Splash fragment is added, to close any keyboard left open
     * when this activity starts; failures are only printed.
     */
    private fun hideKeyboard(activity: Activity) {
        try {
            val imm: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            var view = activity.currentFocus

            // If no view currently has focus, create a new one, just so we can grab a window token
            if (view == null)
                view = View(activity)

            imm.hideSoftInputFromWindow(
                view.windowToken, 0
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
