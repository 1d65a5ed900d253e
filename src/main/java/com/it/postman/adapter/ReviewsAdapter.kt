/*
 * Binds a list of ReviewDTO entries into item_reviews_list rows, each showing the reviewer's name,
 * review text, formatted creation date, rating and user image. The list passed to the constructor
 * is cast to ArrayList and shared rather than copied, so removeItem also changes the caller's
 * list. A callback set through setOnClickCallback reaches only rows bound after it is set, and
 * each of those rows passes the position it was bound with to OnClickListenerApp. Any exception
 * while binding is printed, and the row keeps whatever its views already showed.
 */
package com.it.postman.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.it.postman.R
import com.it.postman.dto.ReviewDTO
import com.it.postman.util.AppSession
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.OnClickListenerApp

import java.text.SimpleDateFormat
import java.util.Locale

class ReviewsAdapter(
    private val activity: Activity,
    list: List<Any>
) :
    RecyclerView.Adapter<ReviewsAdapter.MyViewHolder>() {
    var list: ArrayList<Any> = ArrayList()
        private set
    private var originalList: List<Any>
    private var appSession: AppSession
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    override fun getItemCount(): Int {
        return list.size
    }

    init {
        appSession = AppSession.getInstance(activity)
        originalList = list
        // The caller must pass an ArrayList, or this cast throws ClassCastException while the
        // adapter is being built.
        this.list = list as ArrayList<Any>
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val ivImage: ImageView = view.findViewById(R.id.ivImage)
        val rbRating: RatingBar = view.findViewById(R.id.rbRating)
        val tvReviews: TextView = view.findViewById(R.id.tvReview)
        val tvDate: TextView = view.findViewById(R.id.tvDate)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reviews_list, parent, false)
        return MyViewHolder(itemView)
    }


    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // An item that is not a ReviewDTO throws here; the catch below leaves that row
            // unbound.
            val dto = list[position] as ReviewDTO


            holder.tvName.text = dto.firstName + " " + dto.lastName
            holder.tvReviews.text = dto.review
            // The pattern gives a two-digit day, the month abbreviated in the device's default
            // locale, and a four-digit year.
            holder.tvDate.text = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                .format(DateUtilsApp.parseDate(dto.createdAt))
            holder.rbRating.rating = dto.overall.toFloat()


            // With an empty image, any pending load is cleared and the row shows the default image.
            if (dto.image.isNotEmpty()) {
                // The URL joins the userImage base held by AppSession with the DTO's image name;
                // if urls is null, the !! throws and the catch below handles it.
                Glide.with(activity)
                    .load(AppSession.getInstance(activity).urls!!.userImage + dto.image)
                    .override(holder.ivImage.measuredWidth, holder.ivImage.measuredHeight)
                    .error(R.drawable.default_square)
                    .placeholder(R.drawable.default_square)
                    .into(holder.ivImage)
            } else {
                Glide.with(activity).clear(holder.ivImage)
                holder.ivImage.setImageResource(R.drawable.default_square)
            }

            // With no callback, no listener is attached during this bind.
            if (onClickCallback != null) {
                // The lambda captures the bind-time position, which stays the same until the row
                // is bound again.
                holder.itemView.setOnClickListener { v ->
                    OnClickListenerApp(
                        position,
                        onClickCallback
                    ).onClick(
                        v
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When disable is true, the callback is cleared and the argument is ignored. Either way, rows
     * that are already bound keep the listeners they were given.
     */
    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        if (disable) {
            this.onClickCallback = null
        } else {
            this.onClickCallback = onClickCallback
        }
    }

    /**
     * Only the removed row is notified; later rows are not rebound here.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }


}
