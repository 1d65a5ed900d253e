/*
 * Shows UtilityDTO titles as RoundTextView chips. A chip whose title equals selectedItem gets the
 * primary background and white text, and every other chip gets a white background and text_color
 * text. When showIcon is true, a shipment-weight drawable in the matching colour sits at the
 * chip's left edge. Selection is matched by title text, so every item with that title is
 * highlighted, and setSelectedItem only stores the value, so the caller must notify the adapter
 * before the rows change. Clicks are forwarded through OnClickListenerApp with the holder's
 * current adapter position, and the list is the caller's own ArrayList, shared as in the cast
 * below.
 */
package com.it.postman.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.RecyclerView

import com.it.postman.R
import com.it.postman.dto.UtilityDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.util.OnClickListenerApp

class SelectionCapsuleAdapter(
    private val activity: Activity,
    list: List<Any>,
    val showIcon: Boolean = false
) :
    RecyclerView.Adapter<SelectionCapsuleAdapter.MyViewHolder>() {
    var list: ArrayList<Any> = ArrayList()
        private set
    private var originalList: List<Any>
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null

    /**
     * This is compared with each row's title at bind time; no position is stored.
     */
    private var selectedItem: String = ""
    override fun getItemCount(): Int {
        return list.size
    }

    init {
        originalList = list
        // Any list that is not an ArrayList makes this cast throw ClassCastException.
        this.list = list as ArrayList<Any>
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rtvItem: RoundTextView = view.findViewById(R.id.rtvItem)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_selector, parent, false)
        return MyViewHolder(itemView)
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            AnimationUtils.loadAnimation(activity, R.anim.shake_little)
            // A non-UtilityDTO item throws here, and the catch leaves the recycled chip showing
            // its previous content.
            val dto = list[position] as UtilityDTO

            holder.rtvItem.text = dto.title

            // Both branches set the background, the text colour and the drawables, so a recycled
            // chip carries no state over from the row it showed before.
            if (dto.title == selectedItem) {
                holder.rtvItem.delegate.backgroundColor = activity.resources.getColor(R.color.colorPrimary)
                holder.rtvItem.setTextColor(activity.resources.getColor(R.color.white))
                if(showIcon) {
                    holder.rtvItem.setCompoundDrawablesWithIntrinsicBounds(
                        activity.resources.getDrawable(R.drawable.ic_shipment_weight_white),
                        null,
                        null,
                        null
                    )
                } else {
                    // The chip is explicitly left without any compound drawable when showIcon is
                    // false.
                    holder.rtvItem.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
                }
            } else {
                holder.rtvItem.delegate.backgroundColor = activity.resources.getColor(R.color.white)
                holder.rtvItem.setTextColor(activity.resources.getColor(R.color.text_color))
                if(showIcon) {
                    holder.rtvItem.setCompoundDrawablesWithIntrinsicBounds(
                        activity.resources.getDrawable(R.drawable.ic_shipment_weight),
                        null,
                        null,
                        null
                    )
                } else {
                    holder.rtvItem.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
                }
            }

            // The listener is set even while onClickCallback is null; OnClickListenerApp receives
            // the callback and the row's position as they are at click time.
            holder.itemView.setOnClickListener { v ->
                val currentPosition = holder.adapterPosition
                // NO_POSITION means the holder is no longer tied to an adapter item, for example
                // just after removal, so such a click is dropped.
                if (currentPosition != RecyclerView.NO_POSITION) {
                    OnClickListenerApp(
                        currentPosition,
                        onClickCallback
                    ).onClick(v)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback) {
        this.onClickCallback = onClickCallback
    }

    /**
     * No notify call is made here; the rows already on screen keep their old highlight until they
     * are rebound.
     */
    fun setSelectedItem(selectedItem: String) {
        this.selectedItem = selectedItem
    }

    fun removeItem(position: Int) {
        // The item is also removed from the caller's list. Rows after it are not rebound; their
        // click listeners read the current position when clicked.
        list.removeAt(position)
        notifyItemRemoved(position)
    }


}
