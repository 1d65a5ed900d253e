/*
 * Confirmation screen whose wording and main button depend on the type argument, either "trip" or
 * anything else. onCreate reads the type, and onViewCreated fills the session helpers, hides the
 * header, locks the drawer and wires both buttons. Each exit drops the back listener, clears the
 * back stack and replaces the container without a back entry. As a result, back cannot return
 * here, and the back key itself always goes Home.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout

import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.util.AppSession
import com.it.postman.util.OnBackPressedListener
import com.it.postman.util.Utilities

class ThankYou : BaseFragment(), View.OnClickListener, OnBackPressedListener {

    /**
     * Stays empty unless the arguments contain "type"; only "trip" is matched, and any other value
     * gets the package wording.
     */
    private var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        bundle?.let {
            if (it.containsKey("type"))
                type = it.getString("type")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.thank_you, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills the session, utilities and input-manager fields inherited from BaseFragment;
        // activity!! throws if the fragment is detached.
        activity!!.let {
            appSession = AppSession.getInstance(it)
            utilities = Utilities.getInstance(it)
            mgr = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        }
        initHeader()
        initView()
    }

    private fun initHeader() {
        (activity as MainActivity).let {
            it.setHeaderVisibility(View.GONE)
            it.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    private fun initView() {
        try {
            requireView().findViewById<LinearLayout>(R.id.llBackToHome).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            // For "trip" only the message changes; otherwise only the button label changes, so
            // each keeps the layout's other default text.
            if (type == "trip")
                requireView().findViewById<TextView>(R.id.tvThankYouMessage).text = getString(R.string.your_itinerary_posted_successfully)
            else
                requireView().findViewById<TextView>(R.id.tvButton).text = getString(R.string.view_request)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        // Views are matched by identity against fresh lookups, so both ids must stay in the
        // layout.
        when (v) {
            requireView().findViewById<LinearLayout>(R.id.llBackToHome) -> {
                (activity as MainActivity).setOnBackPressedListener(null)
                // Dropping the back listener and clearing the stack first means the next screen
                // starts on an empty back stack.
                clearBackStack()
                replaceFragmentWithoutBack(R.id.container, Home(), "Home")
            }
            requireView().findViewById<CardView>(R.id.cvButton) -> {
                (activity as MainActivity).setOnBackPressedListener(null)
                clearBackStack()
                // The main button leads to the matching list: MyTrip for trips, MYPackage
                // otherwise.
                if (type == "trip")
                    replaceFragmentWithoutBack(R.id.container, MyTrip(), "MyTrip")
                else
                    replaceFragmentWithoutBack(R.id.container, MYPackage(), "MYPackage")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if (activity == null)
                return
            // Reapplies the hidden header and locked drawer after a returned result, unless the
            // fragment is detached.
            initHeader()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            // Reports RESULT_OK with an empty Intent to the target fragment, only when one was set
            // with a nonzero request code, before teardown.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode,
                        Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        try {
            (activity as MainActivity).setOnBackPressedListener(null)
            clearBackStack()
            replaceFragmentWithoutBack(R.id.container, Home(), "Home")
        } catch (e: Exception) {
            // If the normal path throws, Home is still shown, though the stack may not have been
            // cleared.
            replaceFragmentWithoutBack(R.id.container, Home(), "Home")
            e.printStackTrace()
        }

    }
}
