/*
 * Shows the welcome screen: a three-page slide pager with a bottom bar that fades in and then pops
 * open the Log In, Sign Up and Skip buttons. onViewCreated hides the host StartActivity header and
 * runs initView. initView schedules the entrance animations and, once they finish, attaches the
 * pager, its indicator and the button click listeners. onClick removes the tapped button's
 * listener, then either stacks a LogIn or SignUp fragment with this fragment as target under
 * request code 9090, or starts MainActivity and finishes the host. onActivityResult puts the
 * listeners back and hides the header again.
 */
package com.it.postman.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.pager.CirclePageIndicator
import com.it.postman.pager.ViewPagerCustomDuration
import com.it.postman.roundview.RoundLinearLayout
import com.it.postman.roundview.RoundTextView
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface

class Welcome : BaseFragment(), BaseInterface, View.OnClickListener, ViewPager.OnPageChangeListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(context!!)
        initHeader()
        initView()
    }

    private fun initHeader() {
        // The cast below assumes the host is a StartActivity; with no host at all the header is
        // left untouched.
        if (activity == null) {
            return
        }
        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

    private fun initView() {
        try {
            // Both bottom containers must exist in the inflated layout, otherwise no animation,
            // listener or pager is set up.
            if (requireView().findViewById<View>(R.id.rlBottom) == null) {
                return
            }
            if (requireView().findViewById<View>(R.id.llBottomButtons) == null) {
                return
            }
            // The buttons start collapsed to zero size so the later scale animation grows them
            // from nothing; they stay hidden while rlBottom fades in.
            requireView().findViewById<LinearLayout>(R.id.llBottomButtons).scaleX = 0.0f
            requireView().findViewById<LinearLayout>(R.id.llBottomButtons).scaleY = 0.0f
            // Blocks the calling thread for 300 ms before the fade begins.
            Thread.sleep(300)
            val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
            animator.duration = 1000L
            animator.interpolator = LinearInterpolator() // only for fade effect
            // Fades rlBottom by setting its alpha to the animated value, from 0 to 1 over 1000 ms;
            // the ?. chain skips frames once the fragment view is gone.
            animator.addUpdateListener { animation -> view?.findViewById<RoundLinearLayout>(R.id.rlBottom)?.alpha = animation.animatedValue as Float }
            animator.start()
            // After the fade-in, zoom in the buttons, then enable them and set up the pager
            Handler().postDelayed({
                // Runs 1200 ms after posting, about 200 ms after the fade ends; by then the
                // fragment may be detached or its view destroyed, and requireView would throw, so
                // the step is dropped.
                if (activity == null || view == null) return@postDelayed
                val animation = AnimationUtils.loadAnimation(activity!!, R.anim.bounce)
                requireView().findViewById<LinearLayout>(R.id.llBottomButtons).startAnimation(animation)
                // Grows the buttons from scale 0 to 1 over 200 ms alongside the bounce; each frame
                // rechecks the view because it can be destroyed mid-animation.
                val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                animator.duration = 200L
                animator.interpolator = LinearInterpolator()
                animator.addUpdateListener { animation -> if (view?.findViewById<View>(R.id.llBottomButtons) == null) { return@addUpdateListener } else {requireView().findViewById<LinearLayout>(R.id.llBottomButtons).scaleX = animation.animatedValue as Float
                    requireView().findViewById<LinearLayout>(R.id.llBottomButtons).scaleY = animation.animatedValue as Float} }
                animator.start()
                // Fires 250 ms after the bounce starts, after the 200 ms scale-up has finished, so
                // the buttons take taps only when fully shown, about 1450 ms after the first step
                // was posted.
                Handler().postDelayed({
                    if (view == null) return@postDelayed
                    requireView().findViewById<LinearLayout>(R.id.llBottomButtons).startAnimation(
                        animation
                    )
                    requireView().findViewById<TextView>(R.id.tvSkip)
                        .setOnClickListener(this@Welcome)
                    requireView().findViewById<RoundTextView>(R.id.tvLogin)
                        .setOnClickListener(this@Welcome)
                    requireView().findViewById<RoundTextView>(R.id.tvSignUp)
                        .setOnClickListener(this@Welcome)
                }, 250L)
                // The pager gets its adapter only at this late step, so the slides load after the
                // entrance animation; the indicator is bound after the adapter is set.
                requireView().findViewById<ViewPagerCustomDuration>(R.id.vwPager).adapter = PagerAdapter(childFragmentManager)
                requireView().findViewById<ViewPagerCustomDuration>(R.id.vwPager).setPageTransformer(true,
                    PagerTransformer()
                )
                requireView().findViewById<CirclePageIndicator>(R.id.pIndicator).setViewPager(
                    requireView().findViewById(R.id.vwPager)
                )
                // The indicator forwards page changes to this fragment's page callbacks at the end
                // of the class.
                requireView().findViewById<CirclePageIndicator>(R.id.pIndicator).setOnPageChangeListener(
                    this
                )
            }, 1200L)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        try {
            // The tapped view's listener is removed first so repeated taps cannot open a second
            // screen; onActivityResult restores it.
            v.setOnClickListener(null)
            if (v == requireView().findViewById<View>(R.id.tvLogin)) {
                // The opened fragment gets type set to welcome and this fragment as target with
                // request code 9090, so any result it sends through its target lands in
                // onActivityResult below.
                fragment = LogIn()
                bundle = Bundle()
                bundle!!.putString("type", "welcome")
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container,
                    fragment!!, "LogIn"
                )
            } else if (v == requireView().findViewById<View>(R.id.tvSignUp)) {
                fragment = SignUp()
                bundle = Bundle()
                bundle!!.putString("type", "welcome")
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container,
                    fragment!!, "SignUp"
                )
            } else if (v == requireView().findViewById<View>(R.id.tvSkip)) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops activities
                // above it, and finishing the host keeps Back from returning here.
                val intent = Intent(activity as Context, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(intent)
                activity!!.finish()
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Builds a new WelcomeFragment for each page and passes its index in as position; the
         * state adapter may destroy pages and recreate them as the user swipes.
         */
        override fun getItem(position: Int): Fragment {
            val bundle = Bundle()
            bundle.putInt("position", position)
            val fragment = WelcomeFragment()
            fragment.arguments = bundle
            return fragment
        }

        override fun getCount(): Int {
            // Fixed at three pages, matching the three slide indexes WelcomeFragment reads.
            return 3
        }
    }

    inner class PagerTransformer : ViewPager.PageTransformer {
        override fun transformPage(page: View, position: Float) {
        }
    }

    override fun onDestroy() {
        // Sends RESULT_OK with an empty Intent to the target fragment before teardown; a request
        // code of zero counts as no target.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a host the view may already be gone, so nothing is restored.
        if (activity == null) {
            return
        }
        try {
            // Hides the header again and reattaches all three listeners, including any that
            // onClick removed.
            initHeader()
            requireView().findViewById<TextView>(R.id.tvSkip).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.tvLogin)
                .setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.tvSignUp)
                .setOnClickListener(this)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
}
