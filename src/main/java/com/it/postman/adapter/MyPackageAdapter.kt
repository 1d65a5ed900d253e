/*
 * Lists orders as item_trip rows, one for each OrderDTO, showing cost, vehicle, addresses and
 * dates. The adapter holds the caller's ArrayList itself, so removeItem shrinks that same list
 * before telling RecyclerView about the single removed slot. Each successful bind sets the
 * visibility of the cost block and the vehicle icon, so a recycled row does not keep another
 * order's visibility. Clicks reach the callback set through setOnClickCallback with the position
 * the row has when tapped, and only rows bound while a callback is set get a listener.
 */
package com.it.postman.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.it.postman.R
import com.it.postman.dto.OrderDTO
import com.it.postman.util.AppSession
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

import java.text.SimpleDateFormat
import java.util.Locale

class MyPackageAdapter(
    private var activity: Activity,
    list: List<Any>,
    private val type: String = ""
) : RecyclerView.Adapter<MyPackageAdapter.MyViewHolder>() {

    /**
     * Null until set, or after setOnClickCallback is called with disable = true; while it is null,
     * onBindViewHolder adds no listener.
     */
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private var appSession: AppSession = AppSession.getInstance(activity)
    var list: ArrayList<Any> = ArrayList()
        private set
    private val originalList: List<Any>

    init {
        // Needs an ArrayList at run time, or construction throws ClassCastException; originalList
        // and list are one shared object.
        val arrayList = list as ArrayList<Any>
        originalList = arrayList
        this.list = arrayList
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_trip, parent, false)
        return MyViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // An item that is not an OrderDTO throws here and is caught below, so nothing in the
            // row is updated.
            val itemObject = list[position] as OrderDTO

            if (onClickCallback != null) {
                holder.itemView.setOnClickListener { view ->
                    val currentPosition = holder.adapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        OnClickListenerApp(currentPosition, onClickCallback).onClick(view)
                    }
                }
            }

            // The cost block is shown for every order whose bind gets this far.
            holder.llCost.visibility = View.VISIBLE
            // Currency and cost are joined with no separator; for example "$" and "25" give "$25".
            holder.tvCost.text = itemObject.itemCurrency + itemObject.estimateSendingCost
            if (itemObject.vehicleType.isNotEmpty()) {
                // A recycled row may have had the icon hidden
                holder.ivVehicle.visibility = View.VISIBLE
                // A non-empty type that is not listed keeps the recycled icon image but still gets
                // the label set below.
                when (itemObject.vehicleType) {
                    "bus" -> {
                        holder.ivVehicle.setImageResource(R.drawable.ic_profile_bus_inactive)
                    }
                    "car" -> {
                        holder.ivVehicle.setImageResource(R.drawable.ic_profile_car_inactive)
                    }
                    "van" -> {
                        holder.ivVehicle.setImageResource(R.drawable.ic_profile_van)
                    }
                    "keke" -> {
                        holder.ivVehicle.setImageResource(R.drawable.ic_profile_auto_inactive)
                    }
                    "truck" -> {
                        holder.ivVehicle.setImageResource(R.drawable.ic_profile_truck_inactive)
                    }
                    "motorcycle" -> {
                        holder.ivVehicle.setImageResource(R.drawable.ic_profile_bike_inactive)
                    }
                    "aeroplane" -> {
                        holder.ivVehicle.setImageResource(R.drawable.ic_profile_aeroplane_inactive)
                    }
                }
                holder.tvVehicle.text = Utilities.upperCaseFirst(itemObject.vehicleType)
            } else {
                // With no vehicle type, both the icon and the label are cleared, so a recycled row
                // shows no vehicle.
                holder.ivVehicle.visibility = View.GONE
                holder.tvVehicle.text = ""
            }

            // Addresses read "location city, state, country"; only the location goes through
            // upperCaseFirst, and no street number is shown.
            holder.tvDepartureAddress.text =
                Utilities.upperCaseFirst(itemObject.departureLocation) + " " + itemObject.departureCity + ", " + itemObject.departureState + ", " + itemObject.departureCountry
            holder.tvArrivalAddress.text =
                Utilities.upperCaseFirst(itemObject.arrivalLocation) + " " + itemObject.arrivalCity + ", " + itemObject.arrivalState + ", " + itemObject.arrivalCountry
            // Day, short month name and four-digit year in the device locale, followed by " at "
            // and the stored time text.
            holder.tvDepartureDateTime.text = SimpleDateFormat(
                "dd MMM yyyy",
                Locale.getDefault()
            ).format(
                DateUtilsApp.parseDate(itemObject.departureDateTime)
            ) + " at " + itemObject.departureTime

            holder.tvArrivalDateTime.text = SimpleDateFormat(
                "dd MMM yyyy",
                Locale.getDefault()
            ).format(
                DateUtilsApp.parseDate(itemObject.arrivalDateTime)
            ) + " at " + itemObject.arrivalTime

            // Reads createdAt; SimpleDateFormat without a locale argument uses the default locale.
            holder.tvPostedOn.text =
                "Posted on " + SimpleDateFormat("dd MMM yyyy").format(
                    DateUtilsApp.parseDate(itemObject.createdAt)
                )
        } catch (e: Exception) {
            // Binding stops at the first step that fails, so the fields after it keep their values
            // from the previous bind.
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Finds all nine views once per holder, so each bind only sets their content and visibility.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPostedOn: TextView = itemView.findViewById(R.id.tvPostedOn)
        val ivVehicle: ImageView = itemView.findViewById(R.id.ivVehicle)
        val tvVehicle: TextView = itemView.findViewById(R.id.tvVehicle)
        val tvDepartureAddress: TextView = itemView.findViewById(R.id.tvDepartureAddress)
        val tvArrivalAddress: TextView = itemView.findViewById(R.id.tvArrivalAddress)
        val tvDepartureDateTime: TextView = itemView.findViewById(R.id.tvDepartureDateTime)
        val tvArrivalDateTime: TextView = itemView.findViewById(R.id.tvArrivalDateTime)
        val tvCost: TextView = itemView.findViewById(R.id.tvCost)
        val llCost: LinearLayout = itemView.findViewById(R.id.llCost)
    }

    /********************************
     * Set Click Listener
     ********************************/

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        // Listeners that are already attached read this field when clicked; rows bound while it
        // was null need to be bound again to get one.
        this.onClickCallback = if (disable) {
            null
        } else {
            onClickCallback
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun removeItem(position: Int) {
        // Only the removed slot is notified; click positions are read from the holder when tapped.
        list.removeAt(position)
        // Runs only after removeAt succeeds; a position outside 0 until list.size throws there,
        // and nothing is notified.
        notifyItemRemoved(position)
    }

}
