/*
 * Shows a list of trips in a RecyclerView, with one item_matching_trip row for each TripDTO. The
 * adapter keeps the caller's list object itself, so removeItem shrinks that same list and then
 * tells RecyclerView which slot was removed. onBindViewHolder fills each row with a vehicle icon
 * and label, the departure and arrival addresses, formatted dates and the posting date. Clicks
 * reach the callback given to setOnClickCallback, together with the row's position at the moment
 * of the click; rows only get a listener if a callback is set before they are bound.
 */
package com.it.postman.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.it.postman.R
import com.it.postman.dto.TripDTO
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

import java.text.SimpleDateFormat
import java.util.Locale

class ExploreTripAdapter(
    private var activity: Activity,
    list: List<Any>
) : RecyclerView.Adapter<ExploreTripAdapter.MyViewHolder>() {

    /**
     * Null until setOnClickCallback is called, or after it is called with disable = true; while it
     * is null, onBindViewHolder attaches no listener.
     */
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    /**
     * Can be read from outside but is only assigned in init; it is the ArrayList the caller passed
     * in, so the caller and removeItem both change the same list.
     */
    var list: ArrayList<Any> = ArrayList()
        private set
    private val originalList: List<Any>

    init {
        // The cast needs an ArrayList at run time, and any other List throws ClassCastException
        // during construction; originalList and list then refer to that one object, not to a copy.
        val arrayList = list as ArrayList<Any>
        originalList = arrayList
        this.list = arrayList
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.item_matching_trip, parent, false
        )
        return MyViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // An item that is not a TripDTO throws here and is caught below, so the recycled row
            // keeps whatever it showed before.
            val itemObject = list[position] as TripDTO
            // A vehicleType not listed here sets no image, so the view keeps its earlier drawable.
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

            if (onClickCallback != null) {
                // The position is read when the row is clicked, so rows shifted by removeItem
                // report their current index.
                holder.itemView.setOnClickListener { view ->
                    val currentPosition = holder.adapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        OnClickListenerApp(currentPosition, onClickCallback).onClick(view)
                    }
                }
            }

            // With a street number the text is "streetNo, location city, state, country", and with
            // an empty one the "streetNo, " part is dropped; the whole string goes through
            // upperCaseFirst, and the departure location also goes through it on its own.
            holder.tvDepartureAddress.text = if (itemObject.departureStreetNo.isNotEmpty()) {
                Utilities.upperCaseFirst(
                    itemObject.departureStreetNo + ", " + Utilities.upperCaseFirst(
                        itemObject.departureLocation
                    ) + " " + itemObject.departureCity + ", " + itemObject.departureState + ", " + itemObject.departureCountry
                )
            } else {
                Utilities.upperCaseFirst(
                    Utilities.upperCaseFirst(itemObject.departureLocation) + " " + itemObject.departureCity + ", " + itemObject.departureState + ", " + itemObject.departureCountry
                )
            }

            // Uses the same layout as the departure address, but the arrival location is not
            // passed through upperCaseFirst on its own.
            holder.tvArrivalAddress.text = if (itemObject.arrivalStreetNo.isNotEmpty()) {
                Utilities.upperCaseFirst(
                    itemObject.arrivalStreetNo + ", " + itemObject.arrivalLocation + " " +
                            itemObject.arrivalCity + ", " + itemObject.arrivalState + ", " + itemObject.arrivalCountry
                )
            } else {
                Utilities.upperCaseFirst(
                    itemObject.arrivalLocation + " " + itemObject.arrivalCity + ", " + itemObject.arrivalState + ", " + itemObject.arrivalCountry
                )
            }

            // Formats the parsed departure date as day, short month name and four-digit year in
            // the device locale, then appends " at " and departureTime as stored.
            holder.tvDepartureDateTime.text = SimpleDateFormat(
                "dd MMM yyyy",
                Locale.getDefault()
            ).format(
                DateUtilsApp.parseDate(itemObject.departureDateTime)
            ) + " at " + " " + itemObject.departureTime

            holder.tvArrivalDateTime.text = SimpleDateFormat(
                "dd MMM yyyy",
                Locale.getDefault()
            ).format(
                DateUtilsApp.parseDate(itemObject.arrivalDateTime)
            ) + " at " + itemObject.arrivalTime

            // createAt uses the same pattern; this SimpleDateFormat constructor also picks the
            // default locale.
            holder.tvPostedOn.text =
                "Posted on " + SimpleDateFormat("dd MMM yyyy").format(
                    DateUtilsApp.parseDate(itemObject.createAt)
                )
        } catch (e: Exception) {
            // Any exception from the cast, parsing or formatting stops binding at that step, so
            // the fields after it keep their values from an earlier bind.
            e.printStackTrace()
        }
    }

    /**
     * Follows list, which only removeItem shrinks inside this class.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Finds the row's views once, when the holder is created, so each bind only sets their
     * content.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPostedOn: TextView = itemView.findViewById(R.id.tvPostedOn)
        val ivVehicle: ImageView = itemView.findViewById(R.id.ivVehicle)
        val tvVehicle: TextView = itemView.findViewById(R.id.tvVehicle)
        val tvDepartureAddress: TextView = itemView.findViewById(R.id.tvDepartureAddress)
        val tvArrivalAddress: TextView = itemView.findViewById(R.id.tvArrivalAddress)
        val tvDepartureDateTime: TextView = itemView.findViewById(R.id.tvDepartureDateTime)
        val tvArrivalDateTime: TextView = itemView.findViewById(R.id.tvArrivalDateTime)
    }

    /********************************
     * Set Click Listener
     ********************************/

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        // Listeners that are already attached read this field when clicked, so they see the new
        // value; rows bound while it was null have no listener until they are bound again.
        this.onClickCallback = if (disable) {
            null
        } else {
            onClickCallback
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun removeItem(position: Int) {
        // position must be in 0 until list.size, or removeAt throws IndexOutOfBoundsException; the
        // item is removed before the notify so that getItemCount already matches when RecyclerView
        // reacts.
        list.removeAt(position)
        // Lets RecyclerView animate out one row and shift the later rows without rebinding them.
        notifyItemRemoved(position)
    }
}
