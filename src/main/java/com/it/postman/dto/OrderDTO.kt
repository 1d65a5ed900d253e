/*
 * Holds one order record as Gson maps it to and from JSON. Each annotated property is tied to the
 * key in its @SerializedName, so Kotlin names can be renamed freely but the key strings must stay
 * exactly as the server sends them. Every property has a default, so a key missing from the JSON
 * leaves an empty string, zero, an empty list or a fresh nested object, provided Gson builds the
 * object through the no-argument constructor these defaults produce. Nested objects such as
 * SizeDimensions, TripDTO and RatingsDataDTO are filled by the same rules.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class OrderDTO {
    var statusCode = -1
    @Expose
    @SerializedName("message")
    var message = ""
    @Expose
    @SerializedName("id")
    var id = ""
    @Expose
    @SerializedName("package_type")
    var packageType = ""
    @Expose
    @SerializedName("image")
    var image = ""
    /**
     * Gson takes the element type from the field's generic type, so each entry of the item_photo
     * array becomes a UtilityDTO; if the key is missing, the list stays empty.
     */
    @Expose
    @SerializedName("item_photo")
    var packageImage = ArrayList<UtilityDTO>()
    /**
     * Filled from a nested JSON object; if the key is absent, the default instance keeps its three
     * empty strings.
     */
    @Expose
    @SerializedName("size_dimensions")
    var sizeDimensions = SizeDimensions()
    /**
     * Weight and size are kept as text. Gson's string handling turns a JSON number into its text,
     * so a weight sent as 2.5 arrives as "2.5".
     */
    @Expose
    @SerializedName("weight")
    var weight = ""
    @Expose
    @SerializedName("size_in_cm")
    var sizeInCm = ""

    @Expose
    @SerializedName("item_value")
    var itemValue = ""
    @Expose
    @SerializedName("item_name")
    var itemName = ""
    @Expose
    @SerializedName("item_description")
    var itemDescription = ""
    @Expose
    @SerializedName("insurance")
    var insurance = ""

    @Expose
    @SerializedName("currency")
    var itemCurrency = ""
    @Expose
    @SerializedName("departure_country")
    var departureCountry = ""

    @Expose
    @SerializedName("departure_country_id")
    var departureCountryId = ""
    @Expose
    @SerializedName("departure_state")
    var departureState = ""
    @Expose
    @SerializedName("departure_state_id")
    var departureStateId = ""
    @Expose
    @SerializedName("departure_city")
    var departureCity = ""
    @Expose
    @SerializedName("departure_city_id")
    var departureCityId = ""
    @Expose
    @SerializedName("departure_location_type")
    var departureLocationType = ""
    @Expose
    @SerializedName("departure_location")
    var departureLocation = ""

    @Expose
    @SerializedName("departure_street_number")
    var departureStreetNumber = ""
    @Expose
    @SerializedName("departure_location_lat")
    var departureLocationLat = ""
    @Expose
    @SerializedName("departure_location_long")
    var departureLocationLong = ""
    /**
     * Date and time values are stored exactly as received, with no parsing or time-zone handling
     * here.
     */
    @Expose
    @SerializedName("departure_date_time")
    var departureDateTime = ""
    @Expose
    @SerializedName("departure_time")
    var departureTime = ""

    @Expose
    @SerializedName("arrival_country")
    var arrivalCountry = ""
    @Expose
    @SerializedName("arrival_country_id")
    var arrivalCountryId = ""
    @Expose
    @SerializedName("arrival_state")
    var arrivalState = ""
    @Expose
    @SerializedName("arrival_state_id")
    var arrivalStateId = ""
    @Expose
    @SerializedName("arrival_city")
    var arrivalCity = ""
    @Expose
    @SerializedName("arrival_city_id")
    var arrivalCityId = ""
    @Expose
    @SerializedName("arrival_location")
    var arrivalLocation = ""
    @Expose
    @SerializedName("arrival_street_number")
    var arrivalStreetNumber = ""
    @Expose
    @SerializedName("arrival_location_lat")
    var arrivalLocationLat = ""
    @Expose
    @SerializedName("arrival_location_long")
    var arrivalLocationLong = ""

    @Expose
    @SerializedName("arrival_date_time")
    var arrivalDateTime = ""
    @Expose
    @SerializedName("arrival_time")
    var arrivalTime = ""

    @Expose
    @SerializedName("estimate_sending_cost")
    var estimateSendingCost = ""

    @Expose
    @SerializedName("sender_name")
    var senderName = ""

    @Expose
    @SerializedName("sender_phone")
    var senderPhone = ""

    @Expose
    @SerializedName("sender_country")
    var senderCountry = ""
    @Expose
    @SerializedName("sender_country_id")
    var senderCountryId = ""
    @Expose
    @SerializedName("sender_state")
    var senderState = ""
    @Expose
    @SerializedName("sender_state_id")
    var senderStateId = ""
    @Expose
    @SerializedName("sender_city")
    var senderCity = ""
    @Expose
    @SerializedName("sender_city_id")
    var senderCityId = ""
    @Expose
    @SerializedName("sender_street_number")
    var senderStreetNumber = ""
    @Expose
    @SerializedName("sender_location")
    var senderLocation = ""
    @Expose
    @SerializedName("sender_location_lat")
    var senderLocationLat = ""
    @Expose
    @SerializedName("sender_location_long")
    var senderLocationLong = ""

    @Expose
    @SerializedName("receiver_name")
    var receiverName = ""
    @Expose
    @SerializedName("receiver_phone")
    var receiverPhone = ""

    @Expose
    @SerializedName("receiver_country")
    var receiverCountry = ""
    /**
     * The wire key is receiver_countryId as written, so the annotation string must match the
     * server even if the property is renamed.
     */
    @Expose
    @SerializedName("receiver_countryId")
    var receiverCountryId = ""
    @Expose
    @SerializedName("receiver_state")
    var receiverState = ""
    @Expose
    @SerializedName("receiver_state_id")
    var receiverStateId = ""
    @Expose
    @SerializedName("receiver_city")
    var receiverCity = ""
    @Expose
    @SerializedName("receiver_city_id")
    var receiverCityId = ""
    @Expose
    @SerializedName("receiver_street_number")
    var receiverStreetNumber = ""
    @Expose
    @SerializedName("receiver_location")
    var receiverLocation = ""
    @Expose
    @SerializedName("receiver_location_lat")
    var receiverLocationLat = ""
    @Expose
    @SerializedName("receiver_location_long")
    var receiverLocationLong = ""


    @Expose
    @SerializedName("delivery_note")
    var deliveryNote = ""

    @Expose
    @SerializedName("postman_id")
    var postmanId = ""

    /**
     * The user_id key fills customerId, so searching the JSON for "customer" will not find this
     * value.
     */
    @Expose
    @SerializedName("user_id")
    var customerId = ""

    @Expose
    @SerializedName("itinerary_id")
    var itineraryId = ""

    @Expose
    @SerializedName("status")
    var status = ""

    @Expose
    @SerializedName("accept_date")
    var acceptDate = ""

    @Expose
    @SerializedName("to_pickup_date")
    var toPickupDate = ""

    @Expose
    @SerializedName("picked_up_date")
    var pickedUpDate = ""

    @Expose
    @SerializedName("on_delivery_date")
    var onDeliveryDate = ""

    @Expose
    @SerializedName("delivered_date")
    var deliveredDate = ""
    @Expose
    @SerializedName("created_at")
    var createdAt = ""

    @Expose
    @SerializedName("first_name")
    var firstName = ""

    @Expose
    @SerializedName("last_name")
    var lastName = ""

    @Expose
    @SerializedName("courier_average_rating")
    var courierAverageRating = ""

    @Expose
    @SerializedName("courier_rating_count")
    var courierRatingCount = ""

    @Expose
    @SerializedName("trip_detail")
    var tripDetail = TripDTO()

    @Expose
    @SerializedName("vehicle_type")
    var vehicleType = ""

    /**
     * rating_by_customer and rating_by_courier land in customerReview and postmanReview. When a
     * rating is absent, an empty RatingsDataDTO is used instead of null.
     */
    @Expose
    @SerializedName("rating_by_customer")
    var customerReview = RatingsDataDTO()
    @Expose
    @SerializedName("rating_by_courier")
    var postmanReview = RatingsDataDTO()

    /**
     * Read from average_rating as a double that defaults to 0.0. review_count below is an Int, and
     * Gson rejects a fractional value such as 4.5 there, which fails the whole parse.
     */
    @Expose
    @SerializedName("average_rating")
    var totalRating = 0.0

    @Expose
    @SerializedName("review_count")
    var reviewCount = 0


    /**
     * Title and description pairs are named after the same stages as the date fields above:
     * posted, accept, to_pickup, picked_up, on_delivery and delivered.
     */
    @Expose
    @SerializedName("posted_title")
    var postedTitle =""
    @Expose
    @SerializedName("posted_description")
    var postedDescription = ""

    @Expose
    @SerializedName("accept_title")
    var acceptTitle =""
    @Expose
    @SerializedName("accept_description")
    var acceptDescription = ""

    @Expose
    @SerializedName("to_pickup_title")
    var toPickupTitle =""
    @Expose
    @SerializedName("to_pickup_description")
    var toPickupDescription = ""

    @Expose
    @SerializedName("picked_up_title")
    var pickedUpTitle =""
    @Expose
    @SerializedName("picked_up_description")
    var pickedUpDescription = ""

    @Expose
    @SerializedName("on_delivery_title")
    var onDeliveryTitle =""
    @Expose
    @SerializedName("on_delivery_description")
    var onDeliveryDescription = ""

    @Expose
    @SerializedName("delivered_title")
    var deliveredTitle =""
    @Expose
    @SerializedName("delivered_description")
    var deliveredDescription = ""

    /**
     * Declared as a String, so a JSON true here becomes the text "true", and checks must compare
     * strings rather than booleans.
     */
    @Expose
    @SerializedName("is_payment")
    var isPayment = ""

    @Expose
    @SerializedName("reference_id")
    var referenceId = ""

    /**
     * Its properties are vals, so Kotlin code can only read them; values get in only when Gson
     * sets the fields reflectively during deserialization.
     */
    class SizeDimensions {

        @Expose
        @SerializedName("width")
        val width = ""

        @Expose
        @SerializedName("height")
        val height = ""

        @Expose
        @SerializedName("length")
        val length = ""


    }

}
