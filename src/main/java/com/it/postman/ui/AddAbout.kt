/*
 * A fragment that lets the user edit an "about" text received in its arguments and hands the
 * result back to the fragment that opened it. onCreate reads the incoming text. onViewCreated
 * hides the main header, locks the drawer, wires the two buttons and a character counter, and
 * fills the editor. The confirm button copies the editor text into the shared bundle and goes
 * back. onDestroy then delivers that bundle to the target fragment through onActivityResult.
 */
package com.it.postman.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.util.AppSession
import com.it.postman.util.Utilities

import java.util.ArrayList

class AddAbout : BaseFragment(), View.OnClickListener {
    /**
     * Holds the text being edited. It is empty unless the arguments carry an "about" key, and it
     * is overwritten with the editor text on confirm.
     */
    var about = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = this.arguments
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)

            if (bundle != null) {
                if (bundle!!.containsKey("about")) {
                    about = bundle!!.getString("about")!!
                }
            }

            /*Assign hide/show keyboard object*/
            mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initHeader() {
        // Returns early when detached, because both calls below need the hosting MainActivity.
        if (activity == null) return
        (activity as MainActivity?)!!.setHeaderVisibility(
            View.GONE
        )
        (activity as MainActivity?)!!.setDrawerLayoutLockMode(
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        )
    }

    private fun initView() {
        try {
            requireView().findViewById<View>(R.id.cvButton).setOnClickListener(this)
            requireView().findViewById<View>(R.id.ivBack).setOnClickListener(this)
            // Replaces the argument bundle with a fresh one seeded with the incoming text, so
            // leaving through the back icon still returns the unchanged value.
            bundle = Bundle()
            bundle!!.putString("about", about)
            requireView().findViewById<EditText>(R.id.etAbout)
                .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // Shows the current length against 800, so 12 characters display "12/800". The
                // else branch covers a field that has been cleared.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (s.length > 0) {
                        requireView().findViewById<TextView>(R.id.tvReviewCount).text =
                            s.length.toString() + "/800"
                    } else {
                        requireView().findViewById<TextView>(R.id.tvReviewCount).text = "0/800"
                    }
                }

                override fun afterTextChanged(s: Editable) {}
            })
            // Runs after the watcher is attached, so the prefilled text also updates the counter.
            setData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        try {
            // Hides the keyboard before either action, so it does not stay open after the fragment
            // is popped.
            mgr!!.hideSoftInputFromWindow(requireView().windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
            if (v === requireView().findViewById<View>(R.id.ivBack)) {
                activity!!.onBackPressed()
            } else if (v === requireView().findViewById<View>(R.id.cvButton)) {
                val etAbout = requireView().findViewById<View>(R.id.etAbout) as EditText
                about = etAbout.text.toString()
                // Puts the edited text into the bundle that onDestroy sends to the target
                // fragment.
                bundle!!.putString("about", about)
                activity!!.onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setData() {
        try {
            (requireView().findViewById<EditText>(R.id.etAbout)).setText(Utilities.upperCaseFirst(about))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Collects the names of empty required fields, here only the about text, and shows them in a
     * validation dialog. It yields true when the text is non-empty.
     */
    private val isValid: Boolean
        private get() {
            var isValid = true
            val list: ArrayList<String> = ArrayList()
            if (TextUtils.isEmpty(about)) {
                list.add(resources.getString(R.string.about))
                isValid = false
            }
            if (!isValid) dialogValidation(
                activity!!, resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title), list
            )
            return isValid
        }

    override fun onDestroy() {
        try {
            // Sends a result only when a target fragment and a nonzero request code were set. The
            // result is always RESULT_OK and carries whatever text the bundle holds.
            if (targetFragment != null && targetRequestCode != 0) {
                val resultIntent = Intent()
                targetFragment!!.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK, resultIntent.putExtras(bundle!!)
                )
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reapplies the hidden header and the locked drawer when a result comes back to this
        // fragment.
        initHeader()
    }
}
