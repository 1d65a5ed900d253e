/*
 * Runs the landing screen: a welcome line and picture taken from the session user, plus tiles that
 * open the drawer, the profile, itinerary posting or package sending. onCreate caches the
 * arguments and the session and utility singletons. onViewCreated then sets up the header, wires
 * the click listeners and fills in the user data. Each tile first checks for a logged-in user and
 * may ask for confirmation in a dialog. It then adds a child fragment on R.id.container with this
 * fragment as target and request code 9090. onActivityResult repeats the setup, which re-attaches
 * any listener onClick cleared.
 */
package com.it.postman.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.dialog.DialogConfirm
import com.it.postman.dto.TempRequestDTO
import com.it.postman.roundview.RoundedImageView
import com.it.postman.util.AppSession
import com.it.postman.util.Utilities

class Home : BaseFragment(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bundle = arguments

        // Every later method dereferences appSession with !!, so it has to be set here, before any
        // view work runs.
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.home, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Any exception during setup is printed and swallowed, so a failure leaves the screen
        // partly wired instead of crashing.
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()

            setData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initHeader() {
        // The cast below requires the host to be MainActivity; a detached fragment just skips the
        // header setup.
        if (activity == null) return

        val act = activity as MainActivity

        // The drawer is unlocked and the shared header hidden, because this layout supplies its
        // own toggle, ivDrawerToggle.
        act.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        act.setHeaderVisibility(View.GONE)
    }

    private fun initView() {
        try {
            // All five views share one listener, and onClick tells them apart by reference.
            view!!.findViewById<RoundedImageView>(R.id.ivImage).setOnClickListener(this)
            view!!.findViewById<TextView>(R.id.tvWelcome).setOnClickListener(this)
            view!!.findViewById<ImageView>(R.id.ivDrawerToggle).setOnClickListener(this)
            view!!.findViewById<LinearLayout>(R.id.llPostItinerary).setOnClickListener(this)
            view!!.findViewById<LinearLayout>(R.id.llSendPackage).setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setData() {
        try {
            // A logged-in user gets a first-name greeting and a profile picture; anyone else sees
            // "Welcome! Guest".
            if (appSession!!.user != null) {

                if (view!!.findViewById<TextView>(R.id.tvWelcome) == null) return

                view!!.findViewById<TextView>(R.id.tvWelcome).text =
                    "Welcome! " + appSession!!.user!!.firstName

                // The image URL is the session's userImage base joined to the user's image name.
                // The request is sized to the view's measured size at this moment, and the default
                // circle shows while loading and on error.
                Glide.with(this)
                    .load(appSession!!.urls!!.userImage + appSession!!.user!!.image)
                    .error(R.drawable.default_circle)
                    .override(view!!.findViewById<RoundedImageView>(R.id.ivImage).measuredWidth, view!!.findViewById<RoundedImageView>(R.id.ivImage).measuredHeight)
                    .placeholder(R.drawable.default_circle)
                    .into(view!!.findViewById<RoundedImageView>(R.id.ivImage))
            } else {
                view!!.findViewById<TextView>(R.id.tvWelcome).text = "Welcome! Guest"

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // Each branch compares v by identity against a fresh findViewById lookup on this
        // fragment's view.
        if (v === view!!.findViewById<View>(R.id.ivDrawerToggle)) {
            (activity as MainActivity).toggleNavigation()
        } else if (v === view!!.findViewById<View>(R.id.ivImage) || v === view!!.findViewById<View>(R.id.tvWelcome)) {
            if (appSession!!.user == null) {
                dialogOK(activity!!, getString(R.string.whoops), "You need to login first")
            } else {
                // Clearing the tapped view's listener stops a second tap from adding another
                // Profile until initView runs again in onActivityResult.
                v!!.setOnClickListener(null)
                fragment = Profile()
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "Profile")

            }
        } else if (v === view!!.findViewById<View>(R.id.llPostItinerary)) {
            if (appSession!!.user == null) {
                dialogOK(activity!!, getString(R.string.whoops), "You need to login first")
            } else {
                // A user whose userType is "customer" must confirm before BecomeDeliveryBoy opens;
                // every other type goes straight to PostItinerary.
                if (appSession!!.user!!.userType == "customer") {
                    DialogConfirm(
                        activity!!, resources.getString(R.string.become_delivery_boy_message),
                        object : DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                // The listener is cleared and the fragment added only on Yes; No
                                // leaves the screen untouched.
                                v!!.setOnClickListener(null)

                                // The base bundle is replaced with an empty one and is not handed
                                // to the new fragment here.
                                bundle = Bundle()
                                fragment = BecomeDeliveryBoy()
                                fragment!!.setTargetFragment(
                                    this@Home,
                                    9090
                                )

                                addFragmentWithoutRemove(
                                    R.id.container,
                                    fragment!!,
                                    "BecomeDeliveryBoy"
                                )

                            }

                            override fun onNo() {

                            }
                        },
                        "BecomeDeliveryBoy"
                    ).show()
                } else {
                    v!!.setOnClickListener(null)

                    fragment = PostItinerary()
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "PostItinerary")

                }

            }
        } else if (v === view!!.findViewById<View>(R.id.llSendPackage)) {
            if (appSession!!.user == null) {
                dialogOK(activity!!, getString(R.string.whoops), "You need to login first")
            } else {
                // An empty city counts as an incomplete profile, so the user is offered
                // EditProfile instead of the shipment flow.
                if (appSession!!.user!!.city == "") {

                    DialogConfirm(
                        activity!!, getString(R.string.complete_customer_profile_message),
                        object : DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                v!!.setOnClickListener(null)

                                bundle = Bundle()
                                fragment = EditProfile()
                                fragment!!.setTargetFragment(
                                    this@Home,
                                    9090
                                )

                                addFragmentWithoutRemove(
                                    R.id.container,
                                    fragment!!,
                                    "EditProfile"
                                )

                            }

                            override fun onNo() {

                            }
                        },
                        "BecomeDeliveryBoy",
                        "customer"
                    ).show()
                } else {
                    v!!.setOnClickListener(null)
                    // A new TempRequestDTO is stored in the session so each shipment flow starts
                    // from an empty request.
                    appSession!!.tempRequest = TempRequestDTO()
                    fragment = SendShipmentFirst()
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "SendShipmentFirst")

                }

            }
        }
    }

    /**
     * Header, data and listeners are redone in this order, so the greeting and picture reflect any
     * change made in the child fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        initHeader()
        setData()
        initView()
    }
}
