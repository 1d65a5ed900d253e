/*
 * Decides where the app goes at start: it shows the splash layout, hides the StartActivity header
 * and asks for the soft keyboard. When the arguments carry isLogout it opens Welcome at once.
 * Otherwise it starts an auto-login task and, 3000 ms later, opens MainActivity if the session
 * holds a user, or Welcome if it does not. The fragment's arguments are passed on to MainActivity
 * as extras.
 */
package com.it.postman.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.tasks.AutoLoginTask
import com.it.postman.util.AppSession

class Splash : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            bundle = arguments
            appSession = AppSession.getInstance(activity!!)

            mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            mgr!!.showSoftInput(view, 0)

            // isLogout skips both the auto-login task and the delay, so no auto-login is started
            // right after a logout.
            if (bundle != null && bundle!!.getBoolean("isLogout", false)) {
                replaceFragmentWithoutBack(R.id.container, Welcome(), "Welcome")
            } else {
                AutoLoginTask(activity!!).getData()
                // The delayed check runs later on the main looper, when the fragment may already
                // be detached. That is why it returns early when the fragment is not added or the
                // activity is gone.
                Handler().postDelayed({
                    if (!isAdded || activity == null) return@postDelayed
                    if (appSession!!.user != null) {
                        val intent = Intent(activity, MainActivity::class.java)
                        // Hands on the extras, e.g. "notification_data" of a tapped notification.
                        bundle?.let { intent.putExtras(it) }
                        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the
                        // task and drops the activities above it, instead of stacking a new copy.
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(intent)
                        activity!!.finish()
                    } else {
                        replaceFragmentWithoutBack(R.id.container, Welcome(), "Welcome")
                    }
                }, 3000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Assumes the host is a StartActivity; the cast below fails for any other host.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }

        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }
}
