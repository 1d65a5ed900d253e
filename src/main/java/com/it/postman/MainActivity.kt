/*
 * Hosts the app's main screen: a header bar, a navigation drawer and a fragment container
 * (R.id.container) that starts on Home. Drawer rows built by setMenu are dispatched by
 * onClickCallback to goToFragment, which checks login, user type and profile city before adding
 * the page. Push notifications come in through the launch extras or onNewIntent; handleNewIntent
 * reads them and either shows an animated in-app banner or opens the matching detail page
 * directly. The inherited bundle field is shared state: the click and notification handlers
 * overwrite it, and goToFragment attaches it as the next fragment's arguments, so it must be
 * filled before that call. Back presses are resolved in a fixed order: drawer first, then a
 * registered listener, then an exit prompt, then the normal fragment pop.
 */
package com.it.postman

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.it.postman.chat.ChatList
import com.it.postman.dialog.DialogConfirm
import com.it.postman.dialog.DialogOK
import com.it.postman.dto.TripDTO
import com.it.postman.navmenu.NavDrawerAdapter
import com.it.postman.navmenu.NavDrawerItem
import com.it.postman.ui.AboutUs
import com.it.postman.ui.BecomeDeliveryBoy
import com.it.postman.ui.EditProfile
import com.it.postman.ui.Home
import com.it.postman.ui.MYPackage
import com.it.postman.ui.MyPackageList
import com.it.postman.ui.MyTrip
import com.it.postman.ui.Notification
import com.it.postman.ui.OrderDetails
import com.it.postman.ui.PostItinerary
import com.it.postman.ui.Profile
import com.it.postman.ui.SendShipmentFirst
import com.it.postman.ui.Share
import com.it.postman.ui.Statics
import com.it.postman.ui.Support
import com.it.postman.ui.TrackPackageDetails
import com.it.postman.ui.TripDetails
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.GPSTracker
import com.it.postman.util.OnBackPressedListener
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), View.OnClickListener {
    // Rebuilt from scratch by every setMenu call. onClickCallback reads it by adapter position, so
    // the list must not change without a matching new adapter.
    private val list = ArrayList<NavDrawerItem>()
    private var adapter: NavDrawerAdapter? = null
    // When set, it takes every back press that is not closing the drawer, so fragments can handle
    // back themselves; null restores the default handling in onBackPressed.
    private var onBackPressedListener: OnBackPressedListener? = null
    internal var appSession: AppSession? = null
    private var gps: GPSTracker? = null
    // True from the start of a banner until its timer animation ends; while it is true, further
    // banners are dropped, not queued.
    private var isAnimationActive = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Portrait is forced only below Android O (API 26); on newer versions the orientation is
        // left as configured.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Must be set before setMenu, which dereferences appSession with !! to read the user's
        // badge counts.
        appSession = AppSession.getInstance(this)
        utilities = Utilities.getInstance(this)
        ivOptionHeader.setOnClickListener(this)
        setMenu()
        // When the extras hold "notification_data", the activity was opened from a tray
        // notification (through Splash) and the notification's page is opened over Home.
        bundle = intent.extras
        if (bundle != null) {
            if (bundle!!.containsKey("notification_data")) {
                log(javaClass.name, "contains data : notification type ")
                // The cast is unchecked and assumes the sender stored a HashMap<String, String>;
                // here the map is only used for logging.
                val map = bundle!!["notification_data"] as HashMap<String, String>
                log(
                    javaClass.name,
                    "data : notification type is ${map["type"]}"
                )
                // Not in-app: Home, with a trip or package notice's page or an admin dialog over it.
                replaceFragment(
                    R.id.container,
                    Home(),
                    "Home"
                )
                // Passing false makes trip and package notices open their page straight away
                // instead of showing the banner, and Home was placed first so that page sits over
                // it.
                if (intent!!.extras!!.containsKey("notification_data"))
                    handleNewIntent(intent!!.extras!!, false)
            } else {
                replaceFragment(
                    R.id.container,
                    Home(),
                    "Home"
                )
            }
        } else {
            replaceFragment(
                R.id.container,
                Home(),
                "Home"
            )
        }
    }

    // Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) and applies it to the whole
    // header bar.
    fun setHeaderVisibility(visibility: Int) {
        rlHeader.visibility = visibility
    }

    // Takes a DrawerLayout lock mode, e.g. LOCK_MODE_LOCKED_CLOSED to stop the drawer opening by
    // swipe.
    fun setDrawerLayoutLockMode(mode: Int) {
        drawerLayout.setDrawerLockMode(mode)
    }

    fun setHeaderTitle(title: String) {
        tvTitleHeader.text = title
    }

    // Only opens the drawer; it is closed by onBackPressed or by a row click in onClickCallback.
    fun toggleNavigation() {
        drawerLayout.openDrawer(GravityCompat.START)
    }

    // Rebuilds the drawer so the badge counts and the login/logout row match the current session
    // user.
    fun resetNavigationData() {
        setMenu()
    }

    fun setOnBackPressedListener(onBackPressedListener: OnBackPressedListener?) {
        this.onBackPressedListener = onBackPressedListener
    }

    // Checks run in order and the first match wins: isCheckLogin false skips every check; no user
    // shows a login dialog; a "customer" opening PostItinerary or MyTrip is offered
    // BecomeDeliveryBoy; a user with an empty city is offered EditProfile; otherwise the page is
    // added. Example: a customer with an empty city tapping MyTrip gets the become-delivery-boy
    // prompt, because the user-type test comes first.
    private fun goToFragment(
        frag: Fragment, tag: String, isCheckLogin: Boolean = true
    ) {
        try {
            // Arguments are set before the checks, so the fragment carries whatever the shared
            // bundle held at call time; if a check stops navigation, the fragment is simply not
            // used.
            frag.arguments = bundle
            if (isCheckLogin == false) {
                addFragmentWithoutRemove(
                    R.id.container,
                    frag, tag
                )
            } else if (appSession!!.user == null) {
                dialogOK(this, getString(R.string.whoops), "You need to login first")
            } else if ((tag == "PostItinerary" || tag == "MyTrip") && appSession!!.user!!.userType == "customer") {
                val dialogConfirm =
                    DialogConfirm(
                        this,
                        resources.getString(R.string.become_delivery_boy_message),
                        object : DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                // A fresh bundle replaces the shared one, so BecomeDeliveryBoy
                                // gets only from=isFromNav and none of the extras meant for the
                                // blocked page.
                                bundle = Bundle()
                                bundle!!.putString("from", "isFromNav")
                                fragment = BecomeDeliveryBoy()
                                fragment!!.arguments = bundle
                                addFragmentWithoutRemove(
                                    R.id.container,
                                    fragment!!, "BecomeDeliveryBoy"
                                )
                            }

                            override fun onNo() {
                            }
                        },
                        "BecomeDeliveryBoy"
                    )
                dialogConfirm.show()
            } else if ((tag == "PostItinerary" || tag == "MyTrip") && appSession!!.user!!.city == "") {
                val dialogConfirm =
                    DialogConfirm(
                        this,
                        getString(R.string.complete_customer_profile_message),
                        object : DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                bundle = Bundle()
                                bundle!!.putString("from", "isFromNav")
                                fragment = EditProfile()
                                addFragmentWithoutRemove(
                                    R.id.container,
                                    fragment!!, "EditProfile"
                                )
                            }

                            override fun onNo() {
                            }
                        },
                        "BecomeDeliveryBoy",
                        "customer"
                    )
                dialogConfirm.show()
            } else {
                addFragmentWithoutRemove(
                    R.id.container,
                    frag, tag
                )
            }
        } catch (e: Exception) {
            // Any failure while building or showing the page is only logged, and the user stays on
            // the current screen.
            e.printStackTrace()
        }
    }

    //////////////for delay at open fragment ////////////
    private fun showFragment(targetFragment: Fragment, className: String) {
        // Handler() with no looper argument binds to the calling thread's looper, so the replace
        // runs 300 ms later on that thread. commitAllowingStateLoss avoids the exception a normal
        // commit throws after onSaveInstanceState.
        val handler = Handler()
        handler.postDelayed({
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.container, targetFragment, className)
            ft.commitAllowingStateLoss()
        }, 300)
    }

    private fun closeKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    override fun onClick(view: View?) {
        // The header's option icon works as a back button. The keyboard is closed first so it does
        // not stay up over the page that is revealed.
        if (view == ivOptionHeader) {
            closeKeyboard()
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        when {
            // An open drawer takes priority, so back only closes it and leaves the page and any
            // listener untouched.
            drawerLayout.isDrawerOpen(GravityCompat.START) -> {
                drawerLayout.closeDrawer(GravityCompat.START)
                return
            }
            onBackPressedListener != null -> {
                onBackPressedListener!!.onBackPressed()
                return
            }
            // With an empty back stack, a plain back press would leave the activity, so the user
            // confirms first and only "yes" finishes it.
            supportFragmentManager.backStackEntryCount == 0 -> {
                val dialogConfirm = DialogConfirm(this, resources.getString(R.string.exit_confirm),
                    object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            finish()
                        }

                        override fun onNo() {}
                    })
                dialogConfirm.show()
                return
            }
            else -> {
                // Otherwise the default behaviour pops the top back-stack entry.
                super.onBackPressed()
            }
        }
    }

    //clear the session and return to the start screen
    fun logout() {
        try {
            // Location updates and all tray notifications are stopped before the user is cleared.
            // StartActivity gets isLogout=true, and finish() ends this activity so back does not
            // return to it.
            Utilities.getInstance(this).stopUpdateLocationService()
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
            appSession!!.user = null
            val intent = Intent(this, StartActivity::class.java)
            intent.putExtra("isLogout", true)
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showSnackBar(message: String) {
        try {
            val snackbar = Snackbar
                .make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                .setAction("Action", null)
            val sbView = snackbar.view
            // Looks up the Snackbar's own message view by its library id so its colour can be
            // changed.
            val textView = sbView
                .findViewById<View>(R.id.snackbar_text) as TextView
            textView.setTextColor(ContextCompat.getColor(this, R.color.white))
            sbView.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.transparent_blur
                )
            )
            snackbar.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Each call clears the list and creates a new layout manager and adapter. Badge counts are
    // filled in only when a user is logged in, and the last row reads logout or login depending on
    // the session. Clicks are matched by item id, not position, so rows can be reordered without
    // touching onClickCallback.
    fun setMenu() {
        try {
            if (list.isNotEmpty()) {
                list.clear()
            }

            var navDrawerItem = NavDrawerItem()
            // The id 0 header row opens Profile; NAV_HEADING rows are section titles with no id,
            // which default to a value the click handler does not use.
            navDrawerItem.id = BaseInterface.MENU_POST_HEADER
            navDrawerItem.navType = NavDrawerAdapter.NAV_HEADER
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_HEADING
            navDrawerItem.title = resources.getString(R.string.itinerary)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_POST_ITINERARY
            navDrawerItem.icon = R.drawable.ic_menu_post_itinerary
            navDrawerItem.title = resources.getString(R.string.post_itinerary)
            list.add(navDrawerItem)

            //menu add for all request list for deliveryBoy
            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_OPEN_REQUEST
            navDrawerItem.icon = R.drawable.ic_menu_view_request
            navDrawerItem.title = resources.getString(R.string.find_package)
            // When logged out the count keeps NavDrawerItem's default value.
            if (appSession!!.user != null) {
                navDrawerItem.count = appSession!!.user!!.openRequestCount
            }
            list.add(navDrawerItem)
            //menu add for my request of deliveryBoy
            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_VIEW_REQUEST
            navDrawerItem.icon = R.drawable.ic_menu_view_request
            if (appSession!!.user != null) {
                navDrawerItem.count = appSession!!.user!!.requestCount
            }
            navDrawerItem.title = resources.getString(R.string.my_requests)
            list.add(navDrawerItem)

            //menu my trip for deliveryBoy
            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_MY_TRIPS
            navDrawerItem.icon = R.drawable.ic_menu_my_trip
            navDrawerItem.title = resources.getString(R.string.my_trips)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_HEADING
            navDrawerItem.title = resources.getString(R.string.package_)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_SEND_A_NEW_PACKAGE
            navDrawerItem.icon = R.drawable.ic_menu_send_package
            navDrawerItem.title = resources.getString(R.string.send_a_new_package)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_TRACK_PACKAGE
            navDrawerItem.icon = R.drawable.ic_menu_track_package
            navDrawerItem.title = resources.getString(R.string.track_package)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_HEADING
            navDrawerItem.title = resources.getString(R.string.other)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_TOTAL_EARNINGS
            navDrawerItem.icon = R.drawable.ic_menu_earnings
            navDrawerItem.title = resources.getString(R.string.total_earnings)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_CHAT
            if (appSession!!.user != null) {
                navDrawerItem.count = appSession!!.user!!.chatCount
            }
            navDrawerItem.icon = R.drawable.ic_menu_chat
            navDrawerItem.title = resources.getString(R.string.chat)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_NOTIFICATION
            if (appSession!!.user != null) {
                navDrawerItem.count = appSession!!.user!!.notificationCount
            }
            navDrawerItem.icon = R.drawable.ic_menu_notification
            navDrawerItem.title = resources.getString(R.string.notification)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_SUPPORT
            navDrawerItem.icon = R.drawable.ic_menu_support
            navDrawerItem.title = resources.getString(R.string.support)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_ABOUT_US
            navDrawerItem.icon = R.drawable.ic_menu_about_us
            navDrawerItem.title = resources.getString(R.string.about_us)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            navDrawerItem.id = BaseInterface.MENU_SHARE
            navDrawerItem.icon = R.drawable.ic_menu_share
            navDrawerItem.title = resources.getString(R.string.share)
            list.add(navDrawerItem)

            navDrawerItem = NavDrawerItem()
            navDrawerItem.navType = NavDrawerAdapter.NAV_ITEM
            // The id stays MENU_LOGOUT even when the title reads login, so tapping "login" runs
            // logout(), which opens StartActivity.
            navDrawerItem.id = BaseInterface.MENU_LOGOUT
            navDrawerItem.icon = R.drawable.ic_menu_logout
            if (appSession!!.user != null) {
                navDrawerItem.title = resources.getString(R.string.logout)
            } else {
                navDrawerItem.title = resources.getString(R.string.login_sm)
            }
            list.add(navDrawerItem)

            rvList.layoutManager = LinearLayoutManager(this)
            adapter = NavDrawerAdapter(this, list)
            // onClickCallback is declared lower in the class, but property initializers run during
            // construction, before onCreate, so it is already set here.
            adapter!!.onClickCallback = onClickCallback
            rvList.adapter = adapter
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The new intent is read from the parameter; getIntent() still returns the launch intent
    // because setIntent is not called.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        log(javaClass.name, "App in main activity on new intent")
        val handler = Handler()
        // The handling runs 100 ms later on the main looper. Passing true to handleNewIntent means
        // trip and package notices appear as a banner rather than opening their page.
        handler.postDelayed({
            if (intent == null) {
                log(
                    javaClass.name, "if intent is not present"
                )
            } else if (intent.extras == null) {
                log(
                    javaClass.name, "if extra is not present"
                )
            } else {
                // Overwrites the shared bundle with the notification extras.
                bundle = intent.extras
                log(
                    javaClass.name, "else extra present ${intent.extras}"
                )
                if (bundle!!.containsKey("notification_data"))
                    handleNewIntent(intent.extras!!, true)
            }
        }, 100)
    }

    // Needs both "type" and "message" in the map, or nothing happens. The badge is only updated
    // when a user is logged in.
    private fun handleNewIntent(extras: Bundle, isInApp: Boolean = true) {
        if (extras.containsKey("notification_data")) {
            val data = extras["notification_data"] as HashMap<String, String>

            log(
                javaClass.name,
                "data : notification type is ${data["type"]}"
            )
            if (!data.containsKey("type")) {
                return
            }
            if (!data.containsKey("message")) {
                return
            }
            // The count is incremented and written back through the session setter, then setMenu
            // rebuilds the drawer so the badge shows it. For example, 4 unread becomes 5.
            val user = appSession!!.user
            if (user != null) {
                user.notificationCount = user.notificationCount + 1
                appSession!!.user = user
            }
            setMenu()
            // The type is lower-cased, so "Trip" and "TRIP" both match "trip"; any other type only
            // updates the badge.
            when (data["type"].toString().toLowerCase()) {
                "admin" -> {
                    log(javaClass.name, "in admin notification")
                    // Admin notices ignore isInApp and always show a dialog; title and message are
                    // both required here.
                    DialogOK(
                        this, data["title"]!!,
                        data["message"]!!
                    ).show()
                }
                "trip" -> {
                    // The detail page receives a TripDTO holding only the id, serialized as JSON
                    // under "json_data".
                    bundle = Bundle()
                    val tripDTO =
                        TripDTO()
                    tripDTO.id = data["id"]!!
                    bundle!!.putString(
                        "json_data",
                        Gson().toJson(tripDTO)
                    )
                    fragment = TripDetails()
                    fragment!!.arguments = bundle
                    // In the app only the banner with the message and title is shown; from the
                    // tray the page is opened through goToNotificationAction.
                    if (isInApp)
                        showNotificationBanner(
                            data["message"]!!,
                            data["title"]!!, "TripDetails"
                        )
                    else
                        goToNotificationAction(
                            fragment!!,
                            "TripDetails"
                        )
                }
                "package" -> {
                    // Without "user_type", a package notice does nothing beyond the badge.
                    // "courier" opens OrderDetails, and any other value opens TrackPackageDetails.
                    if (data.containsKey("user_type")) {
                        if (data["user_type"] == "courier") {
                            fragment = OrderDetails()
                            bundle = Bundle()
                            val tripDTO =
                                TripDTO()
                            tripDTO.id = data["id"]!!
                            bundle!!.putString(
                                "json_data",
                                Gson().toJson(tripDTO)
                            )
                            fragment!!.arguments = bundle
                            if (isInApp)
                                showNotificationBanner(
                                    data["message"]!!,
                                    data["title"]!!, "OrderDetails"
                                )
                            else
                                goToNotificationAction(
                                    fragment!!,
                                    "OrderDetails"
                                )
                        } else {
                            fragment = TrackPackageDetails()
                            bundle = Bundle()
                            val tripDTO =
                                TripDTO()
                            tripDTO.id = data["id"]!!
                            bundle!!.putString(
                                "json_data",
                                Gson().toJson(tripDTO)
                            )
                            fragment!!.arguments = bundle
                            if (isInApp) {
                                showNotificationBanner(
                                    data["message"]!!,
                                    data["title"]!!,
                                    "TrackPackageDetails"
                                )
                            } else
                                goToNotificationAction(fragment!!, "TrackPackageDetails")
                        }
                    }
                }
            }
        }
    }

    // Two animations are chained. First llNotification's weight grows from 0 to 90 in 200 ms. Then
    // showMessage fills in the text and shrinks llTimerIndicator's weight from 97 to 0 over 3000
    // ms. After that the banner collapses to weight 0 and the flag is cleared, about 3.2 s in
    // total. The tag and type parameters are not read.
    private fun showNotificationBanner(
        message: String,
        title: String,
        tag: String,
        type: String = ""

    ) {
        try {
            if (isAnimationActive) {
                return
            }
            isAnimationActive = true
            // Both views are sized by LinearLayout weight. Their params are reassigned on each
            // frame because assigning layoutParams is what triggers a new layout.
            val params = llNotification.layoutParams as LinearLayout.LayoutParams
            val viewParams = llTimerIndicator.layoutParams as LinearLayout.LayoutParams
            // Texts are cleared before the banner opens so the previous notice is not seen while
            // it expands.
            tvNotificationTitle.text = ""
            tvNotification.text = ""
            llNotificationMain.alpha = 1f
            // Created before showMessage so the local function can capture it and start it once
            // the opening animation ends.
            val timerAnim = ValueAnimator.ofFloat(97f, 0f)

            // fills in the texts and runs the timer bar, then hides the notification again
            fun showMessage() {
                tvNotificationTitle.text = title
                tvNotification.text = message
                timerAnim.duration = 3000
                timerAnim.interpolator = LinearInterpolator()
                timerAnim.addUpdateListener { valueAnimator: ValueAnimator ->
                    viewParams.weight = valueAnimator.animatedValue as Float
                    llTimerIndicator.layoutParams = viewParams
                }
                timerAnim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Collapsing the banner is done here, at the end of the timer, so the
                        // notice stays visible for the full 3 s countdown.
                        params.weight = 0f
                        llNotification.layoutParams = params
                        isAnimationActive = false
                    }
                })
                timerAnim.start()
            }

            val openAnim = ValueAnimator.ofFloat(0f, 90f)
            openAnim.duration = 200
            openAnim.interpolator = LinearInterpolator()
            openAnim.addUpdateListener { valueAnimator: ValueAnimator ->
                params.weight = valueAnimator.animatedValue as Float
                llNotification.layoutParams = params
            }

            // Only onAnimationEnd is used: it starts the timer phase once the banner is fully
            // open.
            openAnim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    showMessage()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            openAnim.start()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    // Pages opened from notifications replace the top back-stack entry instead of piling up. If
    // the top entry already has the same tag, nothing happens: for example, a second trip notice
    // is ignored while TripDetails is on top, even if its id differs. With an empty back stack,
    // the page is added instead.
    private fun goToNotificationAction(fragment: Fragment, tag: String) {
        try {
            if (supportFragmentManager.backStackEntryCount != 0) {
                val backStackEntry = supportFragmentManager
                    .getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
                log(javaClass.name, "in app in if " + backStackEntry.name + " new tag : " + tag)
                if (backStackEntry.name != tag) {
                    replaceFragmentWithBack(
                        R.id.container,
                        fragment, tag, backStackEntry.name!!
                    )
                }
            } else {
                log(
                    javaClass.name,
                    "in app in else " + supportFragmentManager.backStackEntryCount
                )
                addFragmentWithoutRemove(R.id.container, fragment, tag)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    // The GPSTracker is created only once the location permissions are already granted. If they
    // are not, checkPermission asks for them and this call returns, so the user must tap the row
    // again after granting. A latitude or longitude of exactly 0.0 is treated as having no fix and
    // brings up the settings alert.
    private fun getCurrentLocation() {
        if (gps == null) {
            if (checkPermission(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), arrayOf(
                        BaseInterface.LOCATION_PERMISSION,
                        BaseInterface.LOCATION_PERMISSION
                    )
                )
            ) {
                gps = GPSTracker(this)
            } else {
                return
            }
        }

        // check if GPS enabled
        if (gps!!.canGetLocation()) {
            val latitude: Double = gps!!.getLatitude()
            val longitude: Double = gps!!.getLongitude()
            if (latitude == 0.0 || longitude == 0.0) {
                gps!!.showSettingsAlert()
            } else {
                // This bundle is the one onClickCallback just created, so it already holds
                // from=isFromNav; "from" is overwritten here, and goToFragment attaches the bundle
                // to MyPackageList.
                bundle!!.putString("from", "open-requests-list")
                bundle!!.putString("title", resources.getString(R.string.find_package))
                bundle!!.putDouble("latitude", latitude)
                bundle!!.putDouble("longitude", longitude)
                goToFragment(MyPackageList(), "MyPackageList")
            }
        } else {
            gps!!.showSettingsAlert()
        }
    }

    // Collects every permission not yet granted and asks for all of them in one request using
    // requestCode[0]. It returns true only if all were granted when called. For example, with fine
    // granted and coarse denied, it requests [coarse] and returns false. Below Android M nothing
    // is requested.
    fun checkPermission(
        permission: Array<String>,
        requestCode: Array<Int> = arrayOf(101)
    ): Boolean {

        val listPermissionsNeeded: MutableList<String> = ArrayList()
        var isGranted = true
        for (i in permission.indices) {
            if (ContextCompat.checkSelfPermission(this, permission[i])
                != PackageManager.PERMISSION_GRANTED
            ) {
                log(
                    javaClass.name,
                    "Permission for : " + permission[i] + " not granted"
                )
                listPermissionsNeeded.add(permission[i])
                isGranted = false
            } else {
                log(
                    javaClass.name,
                    "Permission for : " + permission[i] + " granted"
                )

            }
        }
        if (!isGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    listPermissionsNeeded.toTypedArray(), requestCode[0]
                )
            }
        }
        return isGranted
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Ensures that at most one settings dialog is shown per result, even when several
        // permissions were permanently denied.
        var isRationaleShown = false
        for (i in permissions.indices) {
            // An empty result array means the request was interrupted, so nothing is shown.
            if (grantResults.isEmpty()) {
                return
            }
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // Permission Denied
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    TODO("VERSION.SDK_INT < M")
                } else if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    if (isRationaleShown) {
                        return
                    }
                    askForRationale()
                    isRationaleShown = true
                }
            }
        }
    }

    ////  when user select " never ask again "
    //  setting screen open for granting permission//
    private fun askForRationale(msg: String = resources.getString(R.string.never_asked_message)) {
        // "Yes" opens this app's details page in system Settings, addressed by a package: URI
        // built from packageName.
        val dialog = DialogConfirm(this, msg, object : DialogConfirm.OnDialogConfirmListener {
            override fun onYes() {
                val intent =
                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri: Uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }

            override fun onNo() {}

        })
        dialog.show()
    }

    // Each click closes the drawer and starts a fresh shared bundle with from=isFromNav, which
    // goToFragment then attaches. Section headings carry no matching id and fall through to the
    // empty else branch.
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(v: View?, position: Int) {
            drawerLayout.closeDrawer(GravityCompat.START)
            bundle = Bundle()
            bundle!!.putString("from", "isFromNav")
            when (list[position].id) {
                BaseInterface.MENU_POST_HEADER -> {
                    goToFragment(Profile(), "Profile")
                }
                BaseInterface.MENU_POST_ITINERARY -> {
                    goToFragment(PostItinerary(), "PostItinerary")
                }
                BaseInterface.MENU_VIEW_REQUEST -> {
                    // View-request and track-package rows open the same MYPackage page; only the
                    // "type" value in the bundle tells them apart.
                    bundle!!.putString("type", "request")
                    goToFragment(MYPackage(), "MYPackage")
                }
                BaseInterface.MENU_MY_TRIPS -> {
                    goToFragment(MyTrip(), "MyTrip")
                }
                BaseInterface.MENU_TRACK_PACKAGE -> {
                    bundle!!.putString("type", "track_package")
                    goToFragment(MYPackage(), "MYPackage")
                }
                BaseInterface.MENU_TOTAL_EARNINGS -> {
                    goToFragment(Statics(), "Statics")
                }
                BaseInterface.MENU_CHAT -> {
                    goToFragment(ChatList(), "ChatList")
                }
                BaseInterface.MENU_NOTIFICATION -> {
                    goToFragment(Notification(), "Notification")
                }
                BaseInterface.MENU_SHARE -> {
                    // Share and AboutUs pass false, so they open without the login and profile
                    // checks.
                    goToFragment(Share(), "Share", false)
                }
                BaseInterface.MENU_LOGOUT -> {
                    logout()
                }
                BaseInterface.MENU_SUPPORT -> {
                    goToFragment(Support(), "Support")
                }
                BaseInterface.MENU_ABOUT_US -> {
                    goToFragment(AboutUs(), "AboutUs", false)
                }
                BaseInterface.MENU_SEND_A_NEW_PACKAGE -> {
                    goToFragment(SendShipmentFirst(), "SendShipmentFirst")
                }
                BaseInterface.MENU_OPEN_REQUEST -> {
                    // Find-package goes through the location check first; the page opens only if a
                    // non-zero position is available.
                    getCurrentLocation()
                }

                else -> {

                }
            }
        }
    }
}
