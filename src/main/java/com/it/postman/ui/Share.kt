/*
 * Lets the user share the app's message and link through a row of icons, each opening a different
 * app or web page. onViewCreated loads the session that supplies the message and link, shows the
 * host header with a share title, and wires every icon to one click handler. onClick tells icons
 * apart by view identity and builds the matching intent: a Facebook share dialog,
 * package-restricted send intents, a Twitter post or web intent, or an SMS screen. When an app is
 * missing, the user sees a toast or a store page. On destroy the header is hidden, the drawer is
 * unlocked and a target fragment is told RESULT_OK.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.dialog.DialogProgress
import com.it.postman.util.AppSession
import java.util.Objects

class Share : BaseFragment(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The session must be loaded here, before the icons are wired, because every share path
        // that reads the message or link dereferences it with !!.
        appSession = AppSession.getInstance(requireActivity())
        initHeader()
        initView()
    }

    private fun initHeader() {
        if (activity == null) {
            return
        }
        (activity as MainActivity?)!!.setHeaderVisibility(View.VISIBLE)
        (activity as MainActivity?)!!.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        (activity as MainActivity?)!!.setHeaderTitle(getString(R.string.share))
    }

    private fun initView() {
        try {
            dialogProgress = DialogProgress(requireActivity())
            // All eight icons share this fragment as their listener, and onClick decides what each
            // one does.
            requireView().findViewById<ImageView>(R.id.ivWhatsApp).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivFacebook).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivInstagram).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivMail).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivMessage).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivMessanger).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivTwiter).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivMore).setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * initHeader runs here as well as in onViewCreated, so the header title and drawer lock are
     * applied again once the host activity is created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initHeader()
    }

    override fun onDestroy() {
        (activity as MainActivity?)!!.setHeaderVisibility(View.GONE)
        (activity as MainActivity?)!!.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // The target is notified only when one was set with a nonzero request code, and the Intent
        // it receives is empty.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        try {
            // Each branch looks its icon up again and compares it with the clicked view by
            // identity; the SMS branch uses == instead. Exceptions not caught inside a branch end
            // at the outer catch and are only printed.
            if (v === requireView().findViewById<ImageView>(R.id.ivFacebook)) {
                // The link becomes the content URL and the message becomes the quote. AUTOMATIC
                // mode lets the Facebook SDK choose how the dialog is shown.
                val shareContent: ShareLinkContent = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(appSession!!.urls!!.shareLinkAndroid))
                    .setQuote(appSession!!.urls!!.shareMsg)
                    .build()

                ShareDialog(requireActivity()).show(
                    shareContent,
                    ShareDialog.Mode.AUTOMATIC
                )
            } else if (v === requireView().findViewById<ImageView>(R.id.ivInstagram)) {
                try {
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        appSession!!.urls!!.shareMsg + " " + appSession!!.urls!!.shareLinkAndroid
                    )
                    shareIntent.type = "text/plain"
                    // Restricting the package makes startActivity throw ActivityNotFoundException
                    // when Instagram is absent, and the inner catch turns that into a toast.
                    shareIntent.setPackage("com.instagram.android")
                    startActivity(shareIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Please Install Instagram", Toast.LENGTH_LONG).show()
                }
            } else if (v === requireView().findViewById<ImageView>(R.id.ivMail)) {
                // The message is followed by the link wrapped in an HTML anchor, and the intent is
                // typed text/html so a mail app can render it. For example, the message "Join us"
                // with link L gives "Join us <a href='L'>L</a>".
                val colobaEmail = (appSession!!.urls!!.shareMsg + " "
                        + "<a href='" + appSession!!.urls!!.shareLinkAndroid + "'>" + appSession!!.urls!!.shareLinkAndroid + "</a>")

                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "New Postman")
                emailIntent.putExtra(Intent.EXTRA_TEXT, colobaEmail)
                emailIntent.type = "text/html"
                // Only Gmail's package may receive the intent, and the chooser is built around
                // that restricted intent.
                emailIntent.setPackage("com.google.android.gm")
                startActivity(
                    Intent.createChooser(
                        emailIntent, "Send mail"
                    )
                )

            } else if (v === requireView().findViewById<ImageView>(R.id.ivMessanger)) {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // Messenger and WhatsApp send the fixed share_content string resource, not the
                // session's message and link.
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    resources.getString(R.string.share_content)
                )
                shareIntent.type = "text/plain"
                shareIntent.setPackage("com.facebook.orca")
                try {
                    startActivity(shareIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(context, "Please Install Facebook Messenger", Toast.LENGTH_LONG)
                        .show()
                }
            } else if (v === requireView().findViewById<ImageView>(R.id.ivMore)) {
                // No package is set, so the system lets the user pick any app that accepts plain
                // text.
                val subject = "New Postman"
                val body = "${appSession!!.urls!!.shareMsg} ${appSession!!.urls!!.shareLinkAndroid}"
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                sendIntent.putExtra(Intent.EXTRA_TEXT, body)
                requireActivity().startActivity(sendIntent)
            } else if (v === requireView().findViewById<ImageView>(R.id.ivTwiter)) {
                // getTwitterIntent decides whether the Twitter app or a browser handles the post.
                requireActivity().startActivity(
                    getTwitterIntent(
                        requireActivity(),
                        "${appSession!!.urls!!.shareMsg} ${appSession!!.urls!!.shareLinkAndroid}"
                    )
                )
            } else if (v === requireView().findViewById<ImageView>(R.id.ivWhatsApp)) {
                shareViaWhatsApp()
            } else if (v == requireView().findViewById<ImageView>(R.id.ivMessage)) {
                sendSms("${appSession!!.urls!!.shareMsg} ${appSession!!.urls!!.shareLinkAndroid}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends share_content to WhatsApp only. If WhatsApp is not installed, the catch opens its Play
     * Store page instead.
     */
    private fun shareViaWhatsApp() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.setPackage("com.whatsapp")
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content))
        try {
            // Objects.requireNonNull throws NullPointerException when the fragment has no
            // activity; this function does not catch that, so the exception reaches onClick's
            // outer catch.
            Objects.requireNonNull(activity)!!.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp")
                )
            )
        }
    }

    /**
     * Every read queries the package manager again. getPackageInfo throws NameNotFoundException
     * when the package is absent, which yields false and a "not found" toast. installed becomes
     * true only when the returned info's string form equals the package name, and then a success
     * toast is shown.
     */
    private val isTwitterInstalled: Boolean
        get() {
            var installed = false
            try {
                val pm = requireActivity().packageManager
                val info = pm.getPackageInfo("com.twitter.android", 0)
                if (info.toString() == "com.twitter.android") {
                    installed = true
                    val text = "Twitter App is installed on device!"
                    val duration = Toast.LENGTH_LONG
                    val toast = Toast.makeText(requireActivity(), text, duration)
                    toast.show()
                }
            } catch (e: PackageManager.NameNotFoundException) {
                val text = "Twitter App not found on device!"
                val duration = Toast.LENGTH_LONG
                val toast = Toast.makeText(requireActivity(), text, duration)
                toast.show()
            }
            return installed
        }

    /**
     * Returns an explicit intent for Twitter's PostActivity when isTwitterInstalled is true.
     * Otherwise it returns a browser intent for the tweet web page with the text URL-encoded, so
     * "Hi there" becomes text=Hi%20there.
     */
    private fun getTwitterIntent(ctx: Context?, shareText: String): Intent {
        val intent: Intent
        if (isTwitterInstalled) {
            intent = Intent(Intent.ACTION_SEND)
            intent.setClassName("com.twitter.android", "com.twitter.android.PostActivity")
            intent.type = "text/*"
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
        } else {
            val uri = Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(shareText))
            intent = Intent(Intent.ACTION_VIEW, uri)
        }
        return intent
    }

    //to open android native massge screen
    private fun sendSms(smsBody: String) {
        // An "sms:" URI with no number opens the messaging app with no recipient, and the sms_body
        // extra fills in the message text.
        val smsIntent = Intent(Intent.ACTION_VIEW)
        smsIntent.data = Uri.parse("sms:")
        smsIntent.putExtra("sms_body", smsBody)
        startActivity(smsIntent)
    }
}
