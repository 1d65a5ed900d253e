/*
 * Shows NotificationDTO rows with a date, a title, a message, a read-status icon, an optional
 * selection checkbox and a swipe menu holding a remove control. The adapter shares the caller's
 * ArrayList, and checkbox changes are written back into each DTO, so the caller can read the
 * selection from that same list. Row taps, remove taps and swipe-opens all go to one callback
 * through OnClickListenerApp, with the holder's position and the view that was used.
 * previousSwipeLayout is shared across all rows, so opening one row's swipe menu closes the one
 * opened before it.
 */
package com.it.postman.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beloo.widget.chipslayoutmanager.util.log.Log
import com.daimajia.swipe.SimpleSwipeListener
import com.daimajia.swipe.SwipeLayout
import com.it.postman.R
import com.it.postman.dto.NotificationDTO
import com.it.postman.util.AppSession
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.OnClickListenerApp

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

/**
 * isSelected shows the selection checkboxes, and isAllSelected is the checked state every row
 * starts with.
 */
class NotificationAdapter(
    activity: Activity,
    list: List<Any>,
    private val isSelected: Boolean = false,
    private val isAllSelected: Boolean = false
) :
    RecyclerView.Adapter<NotificationAdapter.MyViewHolder>() {
    private var activity: Activity
    private var appSession: AppSession
    var list: ArrayList<Any> = ArrayList()
        private set
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    /**
     * The last swipe layout that began to open. It stays null until the first swipe.
     */
    var previousSwipeLayout: SwipeLayout? = null
    private val originalList: List<Any>

    init {
        appSession = AppSession.getInstance(activity)
        this.list = ArrayList()
        this.activity = activity
        // The adapter works directly on the caller's list instance
        this.originalList = list as ArrayList<Any>
        this.list = this.originalList as ArrayList<Any>
        // Rows start at isAllSelected once, so a row keeps the user's tick when it is bound again.
        if (isSelected) this.list.forEach { (it as NotificationDTO).isSelected = isAllSelected }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val dto: NotificationDTO = list[position] as NotificationDTO
            if (onClickCallback != null) {
                // The position is read when the tap happens, so the index stays correct after
                // earlier rows are removed.
                holder.itemView.setOnClickListener(View.OnClickListener { v ->
                    OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(v)
                })
            }
            // If parsing createdAt at the next step throws, the row keeps showing this raw value.
            holder.tvDate.text = dto.createdAt
            holder.tvNotificationTitle.text = dto.title
            holder.tvNotification.text = dto.message

            holder.tvDate.text =
                SimpleDateFormat(
                    "dd MMM yyyy",
                    Locale.getDefault()
                ).format(
                    DateUtilsApp.parseDate(
                        dto.createdAt
                    )
                )
            // Only the exact string "0" gives the grey icon. Any other status, including an empty
            // one, gives the green icon.
            if (dto.status == "0") {
                holder.ivImage.setImageResource(R.drawable.ic_notification_grey)
            } else {
                holder.ivImage.setImageResource(R.drawable.ic_notification_green)
            }

            // When isSelected is false, nothing here sets the checkbox visibility, so it keeps the
            // visibility the layout gives it.
            if (isSelected) {
                // The old listener is removed first so that setting isChecked on a recycled view
                // does not write into the DTO of the row it showed before.
                holder.cbSelect.setOnCheckedChangeListener(null)
                holder.cbSelect.isChecked = dto.isSelected
                holder.cbSelect.visibility = View.VISIBLE

                // The listener captures this bind's dto, so a tick changes only this row's model.
                holder.cbSelect.setOnCheckedChangeListener { buttonView, isChecked ->
                    dto.isSelected = isChecked
                }

            }
            // The click is sent with the holder's current position; the callback may be null here
            // because this line does not check for it.
            holder.ivRemove.setOnClickListener { v ->
                OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(v)
            }
            // Listeners from an earlier bind are cleared so each row keeps a single swipe listener.
            holder.swipeLayout.removeAllSwipeListener()
            holder.swipeLayout.addSwipeListener(object : SimpleSwipeListener() {
                override fun onStartOpen(layout: SwipeLayout) {
                    // On the first swipe there is nothing to close. After that, the earlier layout
                    // is closed with animation before the new one is remembered.
                    if (previousSwipeLayout == null) {
                        previousSwipeLayout = layout
                    } else {
                        previousSwipeLayout!!.close(true) // closes previous swipe
                        previousSwipeLayout =
                            layout // reassigns the currently opened swipe menu to be closed next time
                    }
                    // The swipe-open is reported like a click, with the swipe layout as the view,
                    // so the callback can tell it apart from a row or remove tap by the view it
                    // gets.
                    OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(holder.swipeLayout)
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        // Writes a log entry each time RecyclerView asks for the count.
        Log.d(javaClass.name,"message=======",list.size)
        return list.size
    }

    /**
     * With disable set to true, the given callback is ignored and cleared. Rows already bound keep
     * their listeners until they are bound again.
     */
    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        if (disable) {
            this.onClickCallback = null
        } else {
            this.onClickCallback = onClickCallback
        }
    }

    /**
     * The position must be in range, or removeAt throws. Because the list is shared, the caller's
     * list loses the item as well.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivImage: ImageView = view.findViewById(R.id.ivImage)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvNotificationTitle: TextView = view.findViewById(R.id.tvNotificationTitle)
        val tvNotification: TextView = view.findViewById(R.id.tvNotification)
        val cbSelect: CheckBox = view.findViewById(R.id.cbSelect)
        var swipeLayout: SwipeLayout = view.findViewById(R.id.swipe)
        val ivRemove: TextView = view.findViewById(R.id.ivRemove)

    }

}
