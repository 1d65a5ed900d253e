/*
 * Shows a navigation drawer list with three kinds of row: a user header, section headings and
 * clickable items. getItemViewType returns each item's navType, onCreateViewHolder maps it to a
 * layout and holder class, and onBindViewHolder switches on the same navType to cast the holder
 * and fill it. The header reads the current user from the shared AppSession and loads the profile
 * picture with Glide. Header and item rows pass their adapter position to onClickCallback when
 * clicked.
 */
package com.it.postman.navmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.it.postman.R
import com.it.postman.util.AppSession
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

class NavDrawerAdapter(private val context: Context, private val navDrawerItems: ArrayList<NavDrawerItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Must be set before a header or item row is clicked, because the click listener dereferences
     * it with !! when the click happens, outside the try block in onBindViewHolder.
     */
    var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private var appSession: AppSession? = AppSession.getInstance(context)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // viewType comes from getItemViewType, so any navType other than the three constants
        // throws here, while onBindViewHolder only shows a toast for such a value.
        when (viewType) {
            NAV_ITEM -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.nav_item, viewGroup, false)
                holder = RecyclerViewItemHolder(view)
            }
            NAV_HEADING -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.nav_heading, viewGroup, false)
                holder = RecyclerViewHeadingHolder(view)
            }
            NAV_HEADER -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.nav_header, viewGroup, false)
                holder = RecyclerViewHeaderHolder(view)
            }
            else -> throw RuntimeException("Invalid view type $viewType")
        }
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Any exception while binding, such as a holder of the wrong class or a null session
        // value, is caught and printed, and the row keeps whatever was set before the failure.
        try {
            when (navDrawerItems[position].navType) {
                NAV_ITEM -> {
                    (viewHolder as RecyclerViewItemHolder).ivIcon.setImageResource(navDrawerItems[position].icon)
                    viewHolder.tvTitle.text = navDrawerItems[position].title
                    // Count is hidden first so a recycled holder that showed a count does not keep
                    // it.
                    viewHolder.tvCount.visibility = View.GONE
                    // The callback is resolved when the item is clicked, not when it is bound
                    viewHolder.itemView.setOnClickListener { view ->
                        OnClickListenerApp(position, onClickCallback!!).onClick(view)
                    }
                    // A count of 3 shows "3", while a count of 0 leaves the badge hidden.
                    if (navDrawerItems[position].count != 0) {
                        viewHolder.tvCount.visibility = View.VISIBLE
                        viewHolder.tvCount.text = navDrawerItems[position].count.toString()
                    }
                }
                NAV_HEADING -> (viewHolder as RecyclerViewHeadingHolder).tvHeading.text = navDrawerItems[position].title
                NAV_HEADER -> {
                    viewHolder as RecyclerViewHeaderHolder
                    val user = appSession!!.user

                    // When there is no user, tvName is not reset, so it keeps the layout's or a
                    // recycled row's text.
                    if (user != null) {
                        viewHolder.tvName.text = Utilities.upperCaseFirst(user.firstName)
                        viewHolder.tvSubHeading.text = user.email
                        viewHolder.tvMemberId.text = user.memberId
                        viewHolder.tvSubHeading.visibility = View.VISIBLE
                        viewHolder.tvMemberId.visibility = View.VISIBLE
                    } else {
                        viewHolder.tvSubHeading.visibility = View.GONE
                        viewHolder.tvMemberId.visibility = View.GONE
                    }

                    viewHolder.itemView.setOnClickListener { view ->
                        OnClickListenerApp(position, onClickCallback!!).onClick(view)
                    }

                    // The URL is the session's userImage prefix joined with the user's image name,
                    // and the image is sized to the ImageView's measured size at bind time.
                    if (appSession!!.user != null)
                        Glide.with(context)
                            .load(appSession!!.urls!!.userImage + appSession!!.user!!.image)
                            .error(R.drawable.default_circle)
                            .override(viewHolder.ivImage.measuredWidth, viewHolder.ivImage.measuredHeight)
                            .placeholder(R.drawable.default_circle)
                            .into(viewHolder.ivImage)

                }
                else -> Toast.makeText(context, "INVALID ITEM LAYOUT TYPE : " + navDrawerItems[position].navType, Toast.LENGTH_LONG).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getItemCount(): Int {
        return navDrawerItems.size
    }

    /**
     * Each item's navType doubles as its view type, which keeps creation and binding in step.
     */
    override fun getItemViewType(position: Int): Int {
        return navDrawerItems[position].navType
    }

    private class RecyclerViewHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tvName: TextView = view.findViewById(R.id.tvName)
        internal var tvSubHeading: TextView = view.findViewById(R.id.tvSubHeading)
        internal var tvMemberId: TextView = view.findViewById(R.id.tvMemberId)
        internal var ivImage: ImageView = view.findViewById(R.id.ivImage)

    }

    private class RecyclerViewHeadingHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tvHeading: TextView = view.findViewById(R.id.tvHeading)
    }

    private class RecyclerViewItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        internal var tvCount: TextView = view.findViewById(R.id.tvCount)
        /**
         * The item layout reuses the ivImage id for its icon.
         */
        internal var ivIcon: ImageView = view.findViewById(R.id.ivImage)
    }

    companion object {

        /**
         * These values serve both as NavDrawerItem.navType values and as RecyclerView view types.
         */
        const val NAV_HEADER = 0
        const val NAV_HEADING = 1
        const val NAV_ITEM = 2
    }
}
