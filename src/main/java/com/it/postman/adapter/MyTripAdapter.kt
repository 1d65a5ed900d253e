/*
 * Shows a list of trips as RecyclerView rows, each built from a TripDTO held in the caller's own
 * ArrayList. The constructor keeps that same list instance, so removeItem also shrinks the
 * caller's list. onBindViewHolder fills each row with the vehicle icon and label, both addresses,
 * formatted dates and an optional order count. Row taps go through OnClickListenerApp to the
 * callback given to setOnClickCallback, so the callback must be set before rows are bound. Any
 * exception while binding is caught and printed, and the row is left only partly filled.
 */
package com.it.postman.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.it.postman.R
import com.it.postman.dto.TripDTO
import com.it.postman.util.AppSession
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class MyTripAdapter(activity: Activity, list: List<Any>) :
    RecyclerView.Adapter<MyTripAdapter.MyViewHolder>() {
    private var activity: Activity
    private var appSession: AppSession
    /**
     * The same object as originalList once init has run, so outside code reads the live rows
     * through this property.
     */
    var list: ArrayList<Any> = ArrayList()
        private set
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private val originalList: List<Any>

    init {
        appSession = AppSession.getInstance(activity)
        this.list = ArrayList()
        this.activity = activity
        // The adapter works directly on the caller's list instance
        this.originalList = list as ArrayList<Any>
        this.list = this.originalList as ArrayList<Any>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_trip, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * Every element must be a TripDTO. Any other element throws at the cast, the exception is
     * caught below, and a recycled view keeps what it showed for its earlier row.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val dto: TripDTO = list[position] as TripDTO
            // The listener is only set while a callback exists, and it reads the holder's current
            // adapter position when the row is tapped.
            if (onClickCallback != null) {
                holder.itemView.setOnClickListener { v ->
                    val currentPosition = holder.adapterPosition
                    // NO_POSITION means the row was removed or its position is not yet known, so
                    // the tap is dropped rather than sent with a stale index.
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        OnClickListenerApp(currentPosition, onClickCallback).onClick(v)
                    }
                }
            }
            // A vehicleType with no match, such as "ship", sets no icon, so a recycled view keeps
            // the icon of the row it showed before.
            when (dto.vehicleType) {
                "bus" -> holder.ivVehicle.setImageResource(R.drawable.ic_profile_bus_inactive)
                "car" -> holder.ivVehicle.setImageResource(R.drawable.ic_profile_car_inactive)
                "van" -> holder.ivVehicle.setImageResource(R.drawable.ic_profile_van)
                "keke" -> holder.ivVehicle.setImageResource(R.drawable.ic_profile_auto_inactive)
                "truck" -> holder.ivVehicle.setImageResource(R.drawable.ic_profile_truck_inactive)
                "motorcycle" -> holder.ivVehicle.setImageResource(R.drawable.ic_profile_bike_inactive)
                "aeroplane" -> holder.ivVehicle.setImageResource(R.drawable.ic_profile_aeroplane_inactive)
            }
            holder.tvVehicle.text = Utilities.upperCaseFirst(dto.vehicleType)
            // With street number "12", the result reads "12, <location> <city>, <state>,
            // <country>". There is no comma between location and city. Without a street number,
            // the leading "12, " is dropped. The location gets its own upperCaseFirst here.
            holder.tvDepartureAddress.text =
                if (dto.departureStreetNo.isNotEmpty()) Utilities.upperCaseFirst(
                    "${dto.departureStreetNo}, ${
                        Utilities.upperCaseFirst(
                            dto.departureLocation
                        )
                    } ${dto.departureCity}, ${dto.departureState}, ${dto.departureCountry}"
                ) else Utilities.upperCaseFirst(
                    "${Utilities.upperCaseFirst(dto.departureLocation)} ${dto.departureCity}, ${dto.departureState}, ${dto.departureCountry}"
                )
            // Unlike the departure address, the arrival location is not passed through
            // upperCaseFirst on its own. Only the whole string is.
            holder.tvArrivalAddress.text = if (dto.arrivalStreetNo.isNotEmpty()) Utilities.upperCaseFirst(
                "${dto.arrivalStreetNo}, ${
                    dto.arrivalLocation
                } ${dto.arrivalCity}, ${dto.arrivalState}, ${dto.arrivalCountry}"
            ) else Utilities.upperCaseFirst(
                "${dto.arrivalLocation} ${dto.arrivalCity}, ${dto.arrivalState}, ${dto.arrivalCountry}"
            )
            // The date comes from departureDateTime through DateUtilsApp.parseDate, and the time
            // is taken as stored from departureTime. A parse failure throws and skips every field
            // set after this one.
            holder.tvDepartureDateTime.text =
                SimpleDateFormat(
                    "dd MMM yyyy",
                    Locale.getDefault()
                ).format(
                    DateUtilsApp.parseDate(
                        dto.departureDateTime
                    )
                ) + " at " + dto.departureTime
            holder.tvArrivalDateTime.text =
                SimpleDateFormat(
                    "dd MMM yyyy",
                    Locale.getDefault()
                ).format(DateUtilsApp.parseDate(dto.arrivalDateTime)) + " at " + dto.arrivalTime
            holder.tvPostedOn.text = "Posted on ${
                SimpleDateFormat(
                    "dd MMM yyyy",
                    Locale.getDefault()
                ).format(DateUtilsApp.parseDate(dto.createAt))
            }"
            // The order count views are shown only for trips with orders and hidden otherwise.
            if (dto.totalOrder != 0) {
                // The divider and the count container are switched together. A negative totalOrder
                // also counts as non-zero and is shown.
                holder.vOrders.visibility = View.VISIBLE
                holder.llNoOfOrders.visibility = View.VISIBLE
                holder.tvNoOfOrders.text = dto.totalOrder.toString()
            } else {
                holder.vOrders.visibility = View.GONE
                holder.llNoOfOrders.visibility = View.GONE
            }

        } catch (e: Exception) {
            // Binding stops at the first failing step, and the fields after it are not updated.
            e.printStackTrace()
        }
    }

    /**
     * Reads the shared list directly. If the caller changes that list without a notify call, the
     * count and the rows on screen disagree.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * With disable set to true, the given callback is ignored and cleared. Rows already bound keep
     * their old listeners until they are bound again.
     */
    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        if (disable) {
            this.onClickCallback = null
        } else {
            this.onClickCallback = onClickCallback
        }
    }

    /**
     * The position must be between 0 and size minus 1, or removeAt throws. Later rows move up one
     * place, which is why tap handlers read adapterPosition at tap time.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row makes no more
     * findViewById calls.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPostedOn: TextView = view.findViewById(R.id.tvPostedOn)
        val ivVehicle: ImageView = view.findViewById(R.id.ivVehicle)
        val tvVehicle: TextView = view.findViewById(R.id.tvVehicle)

        val tvDepartureAddress: TextView = view.findViewById(R.id.tvDepartureAddress)
        val tvArrivalAddress: TextView = view.findViewById(R.id.tvArrivalAddress)
        val tvDepartureDateTime: TextView = view.findViewById(R.id.tvDepartureDateTime)
        val tvArrivalDateTime: TextView = view.findViewById(R.id.tvArrivalDateTime)
        val llNoOfOrders: LinearLayout = view.findViewById(R.id.llNoOfOrders)
        val tvNoOfOrders: TextView = view.findViewById(R.id.tvNoOfOrders)
        val vOrders: View = view.findViewById(R.id.vOrders)

    }
}
