/*
 * Shows FAQ entries as item_faq rows, each holding the question text of one UtilityDTO. The
 * adapter keeps the caller's ArrayList as its list, so removeItem changes that list and notifies
 * only the removed slot. Clicks go to the callback from setOnClickCallback, with the row's
 * position at click time.
 */
package com.it.postman.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.it.postman.R
import com.it.postman.dto.UtilityDTO
import com.it.postman.util.AppSession
import com.it.postman.util.OnClickListenerApp

class FaqAdapter(
    private var activity: Activity,
    list: List<Any>,
    private val isSelected: Boolean = false,
    private val isAllSelected: Boolean = false
) : RecyclerView.Adapter<FaqAdapter.MyViewHolder>() {

    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private var appSession: AppSession = AppSession.getInstance(activity)
    var list: ArrayList<Any> = ArrayList()
        private set
    private val originalList: List<Any>

    init {
        // Construction throws ClassCastException unless an ArrayList is passed; list and
        // originalList share that one object.
        val arrayList = list as ArrayList<Any>
        originalList = arrayList
        this.list = arrayList
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_faq, parent, false)
        return MyViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // An item that is not a UtilityDTO throws here and is caught below, so the row keeps
            // its earlier question text.
            val itemObject = list[position] as UtilityDTO

            // Listeners are only added while a callback is set and read the row's current
            // position when clicked, so rows shifted by removeItem report their new index.
            if (onClickCallback != null) {
                holder.itemView.setOnClickListener { view ->
                    val currentPosition = holder.adapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        OnClickListenerApp(currentPosition, onClickCallback).onClick(view)
                    }
                }
            }

            holder.tvText.text = itemObject.question

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvText: TextView = itemView.findViewById(R.id.tvText)
    }

    /********************************
     * Set Click Listener
     ********************************/

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        // disable = true clears the callback; listeners already attached read this field at click
        // time, and rows bound while it is null get no listener.
        this.onClickCallback = if (disable) {
            null
        } else {
            onClickCallback
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun removeItem(position: Int) {
        // A position outside 0 until list.size throws IndexOutOfBoundsException; the item is
        // removed before the notify, so getItemCount already reflects the removal.
        list.removeAt(position)
        notifyItemRemoved(position)
    }
}
