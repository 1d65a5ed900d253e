/*
 * Shows UtilityDTO images in a RecyclerView, loading each with Glide from the session's
 * packageImage base URL. Row taps go to a shared click callback with the row's current position.
 * The adapter keeps the caller's list as its backing ArrayList, so removeItem edits that list and
 * notifies the view of the removal. Values from setType and setOnClickCallback reach only rows
 * bound afterwards.
 */
package com.it.postman.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.it.postman.R
import com.it.postman.dto.UtilityDTO
import com.it.postman.roundview.RoundedImageView
import com.it.postman.util.AppSession
import com.it.postman.util.OnClickListenerApp

class AddImageAdapter(activity: Activity, list: List<Any>, val showIcon: Boolean = false): RecyclerView.Adapter<AddImageAdapter.MyViewHolder?>() {

    private val originalList: List<Any>
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null

    private var selectedItem = ""
    private var type: String = ""

    internal var list: ArrayList<Any>
    private var activity: Activity

    init {
        this.activity = activity
        originalList = list
        // The cast requires the caller to pass an ArrayList. The adapter then works on that same
        // list object, so removals show through the caller's reference too.
        this.list = list as ArrayList<Any>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_image, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        try {
            AnimationUtils.loadAnimation(activity, R.anim.shake_little)

            // Every element must be a UtilityDTO. Any other type is caught below and leaves the
            // row unbound.
            val dto = list[position] as UtilityDTO

            // With type "add" the plus icon is set first. A non-empty image then starts a Glide
            // load into the same view, which shows the placeholder and then the image or the error
            // drawable.
            if(type == "add") holder.rIvItem.setImageResource(R.drawable.ic_shipment_plus)

            // The URL is the packageImage base joined directly to dto.image with no separator
            // added.
            if(dto.image.isNotEmpty()) Glide.with(activity).load(AppSession.getInstance(activity).urls!!.packageImage + dto.image).override(holder.rIvItem.measuredWidth, holder.rIvItem.measuredHeight).error(R.drawable.default_square).placeholder(R.drawable.default_square).into(holder.rIvItem)


            // The position is read at click time, so rows below a removed item report their
            // current index.
            holder.itemView.setOnClickListener {
                val currentPosition = holder.adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) OnClickListenerApp(currentPosition, onClickCallback).onClick(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback) {
        this.onClickCallback = onClickCallback
    }

    fun setSelectedItem(selectedItem: String){
        this.selectedItem = selectedItem
    }

    fun setType(type: String) { this.type = type }

    inner class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val rIvItem = itemView.findViewById<RoundedImageView>(R.id.rIvItem)
    }

    fun getList() = list

    /**
     * Position must be in range, or removeAt throws IndexOutOfBoundsException before any
     * notification is sent.
     */
    fun removeItem(position: Int){
        list.removeAt(position)
        notifyItemRemoved(position)
    }

}
