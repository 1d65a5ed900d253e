/*
 * Renders saved payment cards as RecyclerView rows showing a masked number, a heading and an MM/YY
 * expiry. Clicks are handled only when a callback is set. Row clicks and, in the "card-list" type,
 * clicks on the underlined delete label each build an OnClickListenerApp with the row's current
 * position and pass it the clicked view. The disable flag clears the callback, which leaves rows
 * bound afterwards without listeners.
 */
package com.it.postman.adapter

import android.app.Activity
import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.it.postman.R
import com.it.postman.dto.CardDTO
import com.it.postman.util.OnClickListenerApp

class CardAdapter(activity: Activity, list: List<Any>) :
    RecyclerView.Adapter<CardAdapter.MyViewHolder?>() {
    private val originalList: List<Any>
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private var list: ArrayList<Any>
    private var activity: Activity
    var type = ""

    init {
        this.activity = activity
        originalList = list
        // The caller must pass an ArrayList. The adapter keeps that same object, so removeItem
        // changes the caller's list as well.
        this.list = list as ArrayList<Any>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_card, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val dto = list[position] as CardDTO

            // Only the last four digits come from the DTO; the rest of the number is a fixed mask.
            holder.tvNumber.text = "XXXX-XXXX-XXXX-${dto.last4}"
            // cardType is shown whenever it is non-empty, and brand is shown otherwise.
            holder.tvHeading.text = if(TextUtils.isEmpty(dto.cardType))dto.brand else dto.cardType
            // Single-digit months get a leading zero, so "3" becomes "03".
            val month = if(dto.expMonth.length == 1) "0${dto.expMonth}" else dto.expMonth

            // Takes the characters at index 2 and 3, the last two of a four-digit year. A year
            // shorter than four characters throws, and the catch below leaves the row partly
            // bound.
            holder.tvExp.text = "$month/${dto.expYear.subSequence(2,4)}"

            // The listener is attached only if a callback was set when this row was bound. A click
            // while the holder has NO_POSITION, such as during a removal, is ignored.
            if(onClickCallback != null) holder.itemView.setOnClickListener { val pos = holder.adapterPosition; if(pos != RecyclerView.NO_POSITION) OnClickListenerApp(pos, onClickCallback).onClick(it) }

            // Other types hide the delete label, while "card-list" leaves its visibility as
            // inflated.
            if(type == "card-list") {
                holder.tvDelete.paintFlags = holder.tvDelete.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                if(onClickCallback != null) holder.tvDelete.setOnClickListener { val pos = holder.adapterPosition; if(pos != RecyclerView.NO_POSITION) OnClickListenerApp(pos, onClickCallback).onClick(it) }
            }
            else holder.tvDelete.visibility = View.GONE

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * With disable set to true, the callback is cleared and the argument is ignored, so rows bound
     * later get no listeners.
     */
    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {

        if(disable) this.onClickCallback = null
        else this.onClickCallback = onClickCallback
    }

    inner class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        var tvNumber: TextView = itemView.findViewById(R.id.tvNumber)
        var tvExp: TextView = itemView.findViewById(R.id.tvExp)
        var ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        var tvHeading: TextView = itemView.findViewById(R.id.tvHeading)
        var tvDelete: TextView = itemView.findViewById(R.id.tvDelete)
    }

    fun getList() = list

    /**
     * Removes the row from the list the caller passed in, so position must be in range.
     */
    fun removeItem(position: Int){
        list.removeAt(position)
        notifyItemRemoved(position)
    }
}
