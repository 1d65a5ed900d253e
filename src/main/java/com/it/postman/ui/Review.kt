/*
 * Shows a two-tab pager of review lists inside a screen with the host header hidden and the drawer
 * locked, and undoes those screen settings when destroyed. onViewCreated first adjusts the host
 * activity, then builds the pager adapter and ties the tab strip and back arrow to it. The adapter
 * creates a fresh ReviewsList for each page and tells it which list to show through a "type"
 * argument. On destroy the drawer is unlocked and any target fragment gets a RESULT_OK callback.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.dialog.DialogProgress
import com.it.postman.util.AppSession
import com.it.postman.util.Utilities

class Review : BaseFragment(), View.OnClickListener {
    private var viewPagerAdapter: ViewPagerAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // If either singleton lookup throws, the exception is printed and swallowed, so
            // creation carries on regardless.
            appSession = AppSession.getInstance(requireActivity())
            utilities = Utilities.getInstance(requireActivity())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.my_trip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initHeader()
        initView()
    }

    private fun initHeader() {
        // Returns quietly when the fragment is detached, because both calls below need the
        // MainActivity host.
        if (activity == null) {
            return
        }
        (activity as MainActivity?)!!.setHeaderVisibility(View.GONE)
        (activity as MainActivity?)!!.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    private fun initView() {
        try {
            dialogProgress = DialogProgress(requireActivity())
            // The adapter is built on childFragmentManager, so the page fragments belong to this
            // fragment.
            viewPagerAdapter = ViewPagerAdapter(
                childFragmentManager
            )
            // Page 0 is selected first. The tabs are linked only after the adapter is set, so
            // setupWithViewPager can take each tab's title from getPageTitle.
            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem =
                0
            requireView().findViewById<ViewPager>(R.id.viewPager)
                .adapter = viewPagerAdapter
            requireView().findViewById<TabLayout>(R.id.tabs)
                .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
            requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            (requireView().findViewById<TextView>(R.id.tvTitleHeader))
                .text = Utilities.upperCaseFirst(getString(R.string.reviews))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // Compares by identity against the back arrow view; any other view routed here does
        // nothing.
        if (v === requireView().findViewById<ImageView>(R.id.ivBack)) {
            requireActivity().onBackPressed()
        }
    }

    override fun onDestroy() {
        try {
            (activity as MainActivity?)!!.setHeaderVisibility(View.GONE)
            (activity as MainActivity?)!!.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // The result goes out only when a target fragment was set with a nonzero request code,
            // and its Intent carries no extras.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK,
                    Intent()
                )
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Builds a new page on every call. bundle and fragment are not locals, so each call
         * overwrites the values left by the previous page. Position 0 gets "ratings-review" and
         * position 1 gets "review-by-you"; any other position leaves the bundle without a "type".
         */
        override fun getItem(position: Int): Fragment {
            try {
                bundle = Bundle()

                when (position) {
                    0 -> {
                        bundle!!.putString("type", "ratings-review")
                    }
                    1 -> {
                        bundle!!.putString("type", "review-by-you")
                    }
                }

                fragment = ReviewsList()
                fragment!!.arguments = bundle
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return fragment!!
        }

        /**
         * Titles follow the same order as getItem. Positions outside 0 and 1 fall back to the
         * second title, although getCount limits the pager to those two.
         */
        override fun getPageTitle(position: Int): CharSequence {
            when (position) {
                0 -> {
                    return "Reviews About You"
                }
                1 -> {
                    return "Reviews By You"
                }
            }
            return "Reviews By You"
        }

        override fun getCount(): Int {
            return 2
        }

    }
}
