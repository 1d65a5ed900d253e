/*
 * Holds one trip record that Gson decodes from JSON or encodes to it, with each property tied to
 * one JSON key through @SerializedName. @Expose marks a field for Gson setups that exclude
 * unmarked fields. The no-argument constructor gives every text field an empty string and every
 * number zero, so a key missing from the payload leaves that default rather than null. Departure,
 * arrival and bus park each carry their own address, coordinate and region id group, and flight
 * fields sit beside the vehicle ones. statusCode has no annotations, so a Gson limited to exposed
 * fields neither reads nor writes it, and it keeps -1 until code assigns it.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TripDTO {
    /**
     * Key matching is exact and case-sensitive, so a renamed JSON key needs only this string
     * changed while the Kotlin name stays.
     */
    @SerializedName("id")
    @Expose
    var id: String = ""

    @SerializedName("user_id")
    @Expose
    var userId: String = ""

    @SerializedName("status")
    @Expose
    var status: String = ""

    @SerializedName("vehicle_type")
    @Expose
    var vehicleType: String = ""

    @SerializedName("vehicle_identification")
    @Expose
    var vehicleIdentification: String = ""

    @SerializedName("transport_company")
    @Expose
    var transportCompany: String = ""

    @SerializedName("departure_pickup_status")
    @Expose
    var departurePickupStatus: String = ""

    @SerializedName("departure_location_type")
    @Expose
    var departureLocationType: String = ""

    @SerializedName("departure_location")
    @Expose
    var departureLocation: String = ""

    @SerializedName("departure_street_number")
    @Expose
    var departureStreetNo: String = ""

    @SerializedName("departure_location_lat")
    @Expose
    var departureLocationLat: String = ""

    @SerializedName("departure_location_long")
    @Expose
    var departureLocationLong: String = ""

    /**
     * Date-times are raw strings with no format checked here, so any parsing or time zone handling
     * is left to the reader.
     */
    @SerializedName("departure_date_time")
    @Expose
    var departureDateTime: String = ""

    @SerializedName("departure_time")
    @Expose
    var departureTime: String = ""

    @SerializedName("departure_country")
    @Expose
    var departureCountry: String = ""

    @SerializedName("departure_country_id")
    @Expose
    var departureCountryId: String = ""

    @SerializedName("departure_state")
    @Expose
    var departureState: String = ""

    @SerializedName("departure_state_id")
    @Expose
    var departureStateId: String = ""

    @SerializedName("departure_city")
    @Expose
    var departureCity: String = ""

    @SerializedName("departure_city_id")
    @Expose
    var departureCityId: String = ""

    /**
     * Unlike arrivalDistance, which is a String, this is a Double filled from a JSON number, and
     * 0.0 remains when the key is absent.
     */
    @SerializedName("departure_distance")
    @Expose
    var departureDistance: Double = 0.0

    /**
     * Pickup and delivery permissions are strings rather than booleans, so callers compare text,
     * and the empty default matches no set value.
     */
    @SerializedName("can_pickup")
    @Expose
    var canPickUp: String = ""

    @SerializedName("can_deliver")
    @Expose
    var canDeliver: String = ""

    @SerializedName("arrival_deliver_status")
    @Expose
    var arrivalDeliverStatus: String = ""

    @SerializedName("arrival_location_type")
    @Expose
    var arrivalLocationType: String = ""

    @SerializedName("arrival_location")
    @Expose
    var arrivalLocation: String = ""

    @SerializedName("arrival_street_number")
    @Expose
    var arrivalStreetNo: String = ""

    @SerializedName("arrival_location_lat")
    @Expose
    var arrivalLocationLat: String = ""

    @SerializedName("arrival_location_long")
    @Expose
    var arrivalLocationLong: String = ""

    @SerializedName("arrival_date_time")
    @Expose
    var arrivalDateTime: String = ""

    @SerializedName("arrival_time")
    @Expose
    var arrivalTime: String = ""

    @SerializedName("arrival_country")
    @Expose
    var arrivalCountry: String = ""

    @SerializedName("arrival_country_id")
    @Expose
    var arrivalCountryId: String = ""

    @SerializedName("arrival_state")
    @Expose
    var arrivalState: String = ""

    @SerializedName("arrival_state_id")
    @Expose
    var arrivalStateId: String = ""

    @SerializedName("arrival_city")
    @Expose
    var arrivalCity: String = ""

    @SerializedName("arrival_city_id")
    @Expose
    var arrivalCityId: String = ""

    /**
     * Typed Any? so Gson takes whatever the key holds: a JSON string becomes String, a number
     * Double, an object a map, and null or absence leaves null.
     */
    @SerializedName("update_at")
    @Expose
    var updateAt: Any? = null

    @SerializedName("created_at")
    @Expose
    var createAt: String = ""

    @SerializedName("deleted_at")
    @Expose
    var deletedAt: Any? = null

    /**
     * An integer count; a fractional value such as 2.5 makes Gson fail the parse rather than
     * round.
     */
    @SerializedName("no_of_order")
    @Expose
    var totalOrder: Int = 0

    @SerializedName("first_name")
    @Expose
    var firstName: String = ""

    @SerializedName("last_name")
    @Expose
    var lastName: String = ""

    /**
     * This key is camelCase, unlike its snake_case neighbors, and must match the payload exactly.
     */
    @SerializedName("companyName")
    @Expose
    var companyName: String = ""

    @SerializedName("image")
    @Expose
    var image: String = ""

    @SerializedName("latitude")
    @Expose
    var latitude: String = ""

    @SerializedName("longitude")
    @Expose
    var longitude: String = ""

    @SerializedName("about")
    @Expose
    var about: String = ""


    @SerializedName("arrival_distance")
    @Expose
    var arrivalDistance: String = ""

    /**
     * The Kotlin name says location but the key says address; only the key string governs the
     * mapping.
     */
    @SerializedName("bus_park_address")
    @Expose
    var busParkLocation: String = ""

    @SerializedName("bus_park_street_number")
    @Expose
    var busParkStreetNo: String = ""

    @SerializedName("bus_park_address_lat")
    @Expose
    var busParkLocationLat: String = ""

    @SerializedName("bus_park_address_long")
    @Expose
    var busParkLocationLong: String = ""

    @SerializedName("bus_park_country")
    @Expose
    var busParkCountry: String = ""

    @SerializedName("bus_park_country_id")
    @Expose
    var busParkCountryId: String = ""

    @SerializedName("bus_park_state")
    @Expose
    var busParkState: String = ""

    @SerializedName("bus_park_state_id")
    @Expose
    var busParkStateId: String = ""

    @SerializedName("bus_park_city")
    @Expose
    var busParkCity: String = ""

    @SerializedName("bus_park_city_id")
    @Expose
    var busParkCityId: String = ""

    //Vehicle Field
    @SerializedName("license_plate_number")
    @Expose
    var licensePlateNumber: String = ""

    @SerializedName("bus_user_type")
    @Expose
    var busUserType: String = ""

    @SerializedName("airline_name")
    @Expose
    var airlineName: String = ""

    @SerializedName("flight_number")
    @Expose
    var flightNumber: String = ""

    @SerializedName("ticket")
    @Expose
    var ticket: String = ""

    @SerializedName("departure_terminal")
    @Expose
    var departureTerminal: String = ""

    @SerializedName("departing_airport")
    @Expose
    var departureAirport: String = ""

    @SerializedName("arrival_terminal")
    @Expose
    var arrivalTerminal: String = ""

    @SerializedName("arrived_airport")
    @Expose
    var arrivalAirport: String = ""

    /**
     * Gson builds nested OrderDTO objects by the same rules. The list is null, not empty, when the
     * key is missing, so callers must check before iterating.
     */
    @SerializedName("orderlist")
    @Expose
    var orderList: List<OrderDTO>? = null


    //skip fields
    var statusCode = -1

    @Expose
    @SerializedName("message")
    var message: String = ""

    /**
     * Edit and cancel flags are stored as text rather than Boolean, so any decision on them rests
     * on comparing string values.
     */
    @Expose
    @SerializedName("is_edit")
    var isEdit: String = ""

    @Expose
    @SerializedName("is_cancel")
    var isCancel: String = ""

}
