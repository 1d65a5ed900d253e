/*
 * Shows one FAQ entry. onCreate decodes the "json_data" argument from JSON into a UtilityDTO.
 * onViewCreated then sets the MainActivity header and fills the question and answer views,
 * rendering the answer as HTML. When destroyed, it reports RESULT_OK to the fragment that set
 * itself as target.
 */
package com.it.postman.ui

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.dto.UtilityDTO

class FaqDetails : BaseFragment() {

    /**
     * Starts as an empty UtilityDTO, so setData still has an object when no usable "json_data"
     * argument was passed.
     */
    private var utility = UtilityDTO()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        bundle = arguments
        if(bundle != null) {

            if(bundle!!.containsKey("json_data")) {

                val value = bundle!!.getString("json_data")
                if(value != null) {

                    // The TypeToken gives Gson the full target type for deserialising the JSON
                    // string.
                    val type = object : TypeToken<UtilityDTO>(){}.type
                    utility = Gson().fromJson(value, type)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        var view: View? = null
        try {
            view = inflater.inflate(R.layout.faq_details, container, false)
        } catch (e: InflateException) {
            e.printStackTrace()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initHeader()
        setData()
    }

    private fun initHeader() {

        // The cast requires the host to be MainActivity; any other host throws ClassCastException.
        val mainActivity = activity as MainActivity
        mainActivity.setHeaderVisibility(View.VISIBLE)
        val headerTitle = getString(R.string.faq_s)
        mainActivity.setHeaderTitle(headerTitle)
    }

    private fun setData() {

        requireView().findViewById<TextView>(R.id.tvQuestion).text = utility.question

        // From API N on, fromHtml needs a mode flag; FROM_HTML_MODE_LEGACY matches the output of
        // the older single-argument call used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requireView().findViewById<TextView>(R.id.tvAnswer).text = Html.fromHtml(""+utility.answer, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            requireView().findViewById<TextView>(R.id.tvAnswer).text = Html.fromHtml(""+utility.answer)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // No activity means the fragment is detached, so the header cannot be set.
        if (activity == null) { return }
        initHeader()
    }

    override fun onDestroy() {
        if (targetFragment != null) {
            // A request code of 0 counts as no callback requested, so a result is sent only when a
            // target and a nonzero code were both set.
            if (targetRequestCode != 0) {
                targetFragment?.onActivityResult(targetRequestCode, RESULT_OK, Intent())
            }
        }
        super.onDestroy()
    }
}
