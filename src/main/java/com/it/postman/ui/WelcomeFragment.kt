/*
 * Renders one welcome slide for the Welcome pager. onCreate reads the page index from the position
 * argument. onViewCreated sets the background image and fills the title and description from the
 * session's welcomeSlide list at that index. When the session has no urls, the layout keeps its
 * own text.
 */
package com.it.postman.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.it.postman.BaseFragment
import com.it.postman.R
import com.it.postman.util.AppSession

class WelcomeFragment : BaseFragment() {
    /**
     * Defaults to 0, so a fragment created without arguments shows the first slide.
     */
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appSession = AppSession.getInstance(activity!!)
        bundle = arguments
        if (bundle != null) {
            if (bundle!!.containsKey("position")) {
                position = bundle!!.getInt("position")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.welcome_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            appSession = AppSession.getInstance(activity!!)
            // The branches use the same drawable and differ only in the slide index, so position 1
            // shows welcomeSlide[1]; values outside 0..2 match no branch and leave the layout as
            // inflated.
            when (position) {
                0 -> {
                    requireView().findViewById<ImageView>(R.id.ivBg)
                        .setImageResource(R.drawable.logo_welcome_screen)
                    // With no urls loaded the image still shows, but the title and description
                    // keep their layout text.
                    if (appSession!!.urls == null) {
                        return
                    }
                    // A null welcomeSlide, or a list with fewer than position+1 entries, throws
                    // here; the catch below logs it and the slide keeps whatever was set before
                    // the failure.
                    requireView().findViewById<TextView>(R.id.tvTitle).text =
                        appSession!!.urls!!.welcomeSlide!![0].title
                    requireView().findViewById<TextView>(R.id.tvDescription).text =
                        appSession!!.urls!!.welcomeSlide!![0].content
                }
                1 -> {
                    requireView().findViewById<ImageView>(R.id.ivBg)
                        .setImageResource(R.drawable.logo_welcome_screen)
                    if (appSession!!.urls == null) {
                        return
                    }
                    requireView().findViewById<TextView>(R.id.tvTitle).text =
                        appSession!!.urls!!.welcomeSlide!![1].title
                    requireView().findViewById<TextView>(R.id.tvDescription).text =
                        appSession!!.urls!!.welcomeSlide!![1].content
                }
                2 -> {
                    requireView().findViewById<ImageView>(R.id.ivBg)
                        .setImageResource(R.drawable.logo_welcome_screen)
                    if (appSession!!.urls == null) {
                        return
                    }
                    requireView().findViewById<TextView>(R.id.tvTitle).text =
                        appSession!!.urls!!.welcomeSlide!![2].title
                    requireView().findViewById<TextView>(R.id.tvDescription).text =
                        appSession!!.urls!!.welcomeSlide!![2].content
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

}
