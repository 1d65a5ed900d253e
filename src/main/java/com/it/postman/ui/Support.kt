/*
 * Lets a signed-in user send a support message. A tap on the button reads and validates the text,
 * fills upValues with the session token, full name, message and email, and hands them to
 * UpdateDataViewModel under the "support" request type. The result comes back through the
 * successData observer registered in onCreate. On success it shows the server message and leaves
 * the screen; on failure it re-enables the button and shows a dialog chosen by error type. While
 * open, the screen shows the MainActivity header with the drawer locked closed, and onDestroy
 * undoes both.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities

import java.util.ArrayList
import java.util.HashMap

class Support : BaseFragment(), View.OnClickListener, UpdateDataView {

    override var updateDataViewModel: UpdateDataViewModel? = null

    var message: String = ""

    /**
     * Request fields sent to the server. They are cleared and refilled on each valid tap, so no
     * value from an earlier send is kept.
     */
    override val upValues = HashMap<String, String>()

    var from: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // The observer is registered here, before any tap can call fetchData, so every result
            // reaches this fragment. It is tied to the fragment's lifecycle rather than to its
            // view.
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            initUpdateData()

            // from stays empty unless the arguments carry a "type" key.
            if (bundle != null && bundle!!.containsKey("type")) {
                from = bundle!!.getString("type")!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.support, container, false)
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

        if (activity == null) {
            return
        }

        (activity as MainActivity).setHeaderVisibility(View.VISIBLE)
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        (activity as MainActivity).setHeaderTitle(getString(R.string.support))
    }

    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onClick(v: View) {
        try {
            // The listener is removed to ignore repeat taps while a request is pending; it is put
            // back when validation fails or when the request fails.
            v.setOnClickListener(null)

            when (v) {

                requireView().findViewById<CardView>(R.id.cvButton) -> {
                    val etMessage: EditText = requireView().findViewById(R.id.etMessage)
                    // Trimming drops every leading and trailing char up to space, e.g. "  hi\n"
                    // becomes "hi", so a message of only spaces or newlines counts as empty.
                    message = etMessage.text.toString().trim { it <= ' ' }

                    if (!isValid) {
                        v.setOnClickListener(this)
                        return
                    }

                    upValues.clear()
                    upValues["token"] = appSession!!.user!!.token
                    // The name is first and last name joined by one space, e.g. "first" and "last"
                    // give "first last".
                    upValues["name"] = appSession!!.user!!.firstName + " " + appSession!!.user!!.lastName
                    upValues["message"] = message.trim { it <= ' ' }
                    upValues["email"] = appSession!!.user!!.email

                    updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "support")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun initUpdateData() {
        try {
            // On failure the listener is put back on the button in the current view, if there is
            // one. An errorType not matched below still re-enables the button but shows no dialog.
            // The progress dialog is closed for every result, success or failure.
            updateDataViewModel!!.successData.observe(this, Observer { result ->
                if (result.isSuccess) {
                    (activity as MainActivity).showSnackBar(result.result.message)
                    activity!!.onBackPressed()
                } else {
                    view?.findViewById<CardView>(R.id.cvButton)?.setOnClickListener(this@Support)
                    when (result.errorType) {
                        BaseInterface.BASE_URL_MISSING -> {
                            // A missing base URL also starts a BaseUrlTask with false before the
                            // server error dialog is shown.
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, getString(R.string.whoops), getString(R.string.server_error))
                        }
                        BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, getString(R.string.whoops), getString(R.string.network_error))
                        -1 -> dialogOK(activity!!, getString(R.string.whoops), result.result.message)
                        400 -> dialogOK(activity!!, getString(R.string.whoops), result.result.message)
                        BaseInterface.SERVER_ERROR -> dialogOK(activity!!, getString(R.string.whoops), getString(R.string.server_error))
                        BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, getString(R.string.whoops), getString(R.string.user_info_missing))
                    }

                }
                onPostUpdateData(result.requestType)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Any progress dialog that is already showing is dismissed first, so only one is open at a
     * time.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }

        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
    }

    private fun setData() {}

    /**
     * Collects the label of each empty field, here only the message, and shows them all in one
     * validation dialog. It returns false if any field was empty.
     */
    private val isValid: Boolean
        get() {
            var valid = true
            val list = ArrayList<String>()

            if (TextUtils.isEmpty(message)) {
                list.add(resources.getString(R.string.message))
                valid = false
            }

            if (!valid) {
                dialogValidation(activity!!, resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), list)
            }

            return valid
        }

    /**
     * Restores the header and drawer state that initHeader set. It then tells the target fragment,
     * if one was set with a nonzero request code, that this screen closed with RESULT_OK and an
     * empty intent.
     */
    override fun onDestroy() {
        (activity as MainActivity).setHeaderVisibility(View.GONE)
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
        super.onDestroy()
    }

    /**
     * Any result delivered here re-applies this screen's header, title and drawer lock.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
    }
}
