/*
 * A screen where the user picks one of two options, "nigeria" or "other", and then moves on to
 * AddBankInfo with that choice. The choice lives only in the selected field. onClick toggles it
 * and restyles the two cards (tick icon and border), while initView redraws the cards from the
 * field and attaches the click listeners. The continue card opens AddBankInfo only once something
 * is chosen, with this fragment set as its target. onActivityResult re-runs initHeader and
 * initView, so the header and listeners come back when a result is delivered.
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
import android.widget.ImageView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.roundview.RoundLinearLayout
import com.it.postman.util.AppSession
import com.it.postman.util.Utilities

class BankInfoSelectCountry : BaseFragment(), View.OnClickListener {
    /**
     * Holds one of three values: "" (nothing chosen), "nigeria" or "other". Only onClick changes
     * it, and initView reads it to redraw the cards.
     */
    private  var selected: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // bundle, appSession, utilities and mgr are fields inherited from BaseFragment and are
        // filled here for later use.
        bundle = arguments
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bank_info_select_country, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            // The super call and both init steps sit inside the try, so a failure during setup is
            // printed rather than crashing the host.
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initHeader() {
        // Returns early when detached. The cast below assumes the host activity is MainActivity
        // and throws otherwise.
        if (activity == null) {
            return
        }

        (activity as MainActivity).let {
            it.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            it.setHeaderVisibility(View.VISIBLE)
            it.setHeaderTitle(getString(R.string.add_bank_info))
        }
    }

    private fun initView() {
        try {
            // All three cards share this fragment as listener. The continue card's listener is
            // cleared on navigation, and this line is where it is attached again when initView
            // runs a second time.
            requireView().findViewById<CardView>(R.id.cvNigeria).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvOther).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)

            // Re-applies a stored choice, such as after returning from AddBankInfo. When selected
            // is "" neither branch runs, so both cards keep their layout defaults.
            if (selected == "nigeria") {
                requireView().findViewById<ImageView>(R.id.ivNigeria).setImageResource(R.drawable.ic_profile_tick)
                requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeColor = activity!!.resources.getColor(R.color.colorPrimary)
                requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp1)

                requireView().findViewById<ImageView>(R.id.ivOther).setImageResource(0)
                requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeColor = activity!!.resources.getColor(R.color.white)
                requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp0)
            } else if (selected == "other") {
                requireView().findViewById<ImageView>(R.id.ivOther).setImageResource(R.drawable.ic_profile_tick)
                requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeColor = activity!!.resources.getColor(R.color.colorPrimary)
                requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp1)

                requireView().findViewById<ImageView>(R.id.ivNigeria).setImageResource(0)
                requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeColor = activity!!.resources.getColor(R.color.white)
                requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        try {
            // Compares the clicked view by identity with each card looked up from the current
            // view.
            if (v == requireView().findViewById<CardView>(R.id.cvNigeria)) {
                // Tapping the card that is already chosen clears it back to "". Tapping the other
                // card selects it and resets the opposite card, so at most one card shows a tick.
                // For example, with selected = "other", a tap on the Nigeria card ticks Nigeria,
                // clears Other and stores "nigeria".
                selected = if (selected == "nigeria") {
                    requireView().findViewById<ImageView>(R.id.ivNigeria).setImageResource(0)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeColor = activity!!.resources.getColor(R.color.white)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp0)
                    ""
                } else {
                    requireView().findViewById<ImageView>(R.id.ivNigeria).setImageResource(R.drawable.ic_profile_tick)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeColor = activity!!.resources.getColor(R.color.colorPrimary)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp2)

                    requireView().findViewById<ImageView>(R.id.ivOther).setImageResource(0)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeColor = activity!!.resources.getColor(R.color.white)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp0)
                    "nigeria"
                }
            } else if (v == requireView().findViewById<CardView>(R.id.cvOther)) {
                selected = if (selected == "other") {
                    requireView().findViewById<ImageView>(R.id.ivOther).setImageResource(0)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeColor = activity!!.resources.getColor(R.color.white)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp0)
                    ""
                } else {
                    requireView().findViewById<ImageView>(R.id.ivOther).setImageResource(R.drawable.ic_profile_tick)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeColor = activity!!.resources.getColor(R.color.colorPrimary)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllOther).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp2)

                    requireView().findViewById<ImageView>(R.id.ivNigeria).setImageResource(0)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeColor = activity!!.resources.getColor(R.color.white)
                    requireView().findViewById<RoundLinearLayout>(R.id.rllNigeria).delegate.strokeWidth = activity!!.resources.getDimensionPixelOffset(R.dimen.dp0)
                    "other"
                }
            } else if (v == requireView().findViewById<CardView>(R.id.cvButton)) {
                // With nothing chosen, a toast is shown and the user stays on this screen.
                if (selected.isEmpty()) {
                    Toast.makeText(activity!!, "You are from?", Toast.LENGTH_SHORT).show()
                } else {
                    // Detaches the button so repeated taps cannot queue more AddBankInfo
                    // transactions. initView attaches it again later.
                    v.setOnClickListener(null)
                    bundle = Bundle()
                    fragment = AddBankInfo()
                    // Any non-empty value other than "other" is sent as "nigeria". Since onClick
                    // only stores those two values, the current choice passes through unchanged.
                    if (selected == "other") {
                        bundle!!.putString("type", "other")
                    } else {
                        bundle!!.putString("type", "nigeria")
                    }
                    fragment!!.arguments = bundle
                    // Registers this fragment as the target with request code 9091. This class's
                    // onActivityResult ignores the code and redraws in every case.
                    fragment!!.setTargetFragment(this, 9091)
                    // Replaces the container and adds the transaction to the back stack, so
                    // pressing back returns to this screen.
                    replaceFragmentWithBack(R.id.container, fragment!!, "AddBankInfo", "BecomeDeliveryBoy")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Let the calling fragment refresh itself when this screen goes away
        if (targetFragment != null && targetRequestCode != 0) {
            // Always sends RESULT_OK with an empty Intent, whatever happened on this screen. It is
            // skipped when there is no target or the request code is 0.
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any request and result code. It restores the header title and the card styling
        // and re-attaches the click listeners.
        initHeader()
        initView()
    }
}
