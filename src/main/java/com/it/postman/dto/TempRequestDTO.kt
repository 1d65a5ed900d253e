/*
 * Holds one delivery request as a flat set of mutable properties covering the sender, the
 * receiver, departure and arrival places, package details, and a nested postman and trip. Every
 * property has a default, so the class can be built with no arguments and then filled field by
 * field. It has no logic of its own, and nothing ties related fields together.
 */
package com.it.postman.dto

class TempRequestDTO {

    var id: String = ""

    /**
     * For a Boolean property named with an "is" prefix, Kotlin generates the JVM accessors
     * isUpdate() and setUpdate(), which matters to any tool that maps properties by accessor name.
     */
    var isUpdate = false

    var status: String = ""

    var packageImage: String = ""

    /**
     * Each place keeps its longitude and latitude as two separate doubles that stay at 0.0 until
     * assigned.
     */
    var senderLocationLongitude:Double = 0.0

    var senderLocationLatitude:Double = 0.0

    var receiverLocationLongitude:Double = 0.0

    var receiverLocationLatitude:Double = 0.0

    var departureLocationLongitude:Double = 0.0

    var departureLocationLatitude:Double = 0.0

    var arrivalLocationLongitude:Double = 0.0

    var arrivalLocationLatitude:Double = 0.0

    var packageType: String = ""

    /**
     * Size, weight, value and cost are kept as text, so any arithmetic needs the caller to parse
     * them, including the empty default.
     */
    var weight: String = ""

    var length: String = ""

    var width: String = ""

    var height: String = ""

    var itemValue: String = ""

    var insurance: String = ""

    var itemValueCurrency: String = ""

    var itemName: String = ""

    var itemDescription: String = ""

    /**
     * Each place name sits beside a matching Id field, and the class does not keep the two in
     * step.
     */
    var departureCountry: String = ""

    var departureCountryId: String = ""

    var departureState: String = ""

    var departureStateId: String = ""

    var departureCity: String = ""

    var departureCityId: String = ""

    var departureLocationType: String = ""

    var departureLocation: String = ""

    var departureStreetNo: String = ""

    var departureDate: String = ""

    var departureTime: String = ""

    /**
     * This number is stored apart from the departureDate and departureTime strings, and nothing
     * here derives one from the other.
     */
    var departureDateTime:Long = 0

    var arrivalDateTime:Long = 0

    var date:Long = 0

    var arrivalCountry: String = ""

    var arrivalCountryId: String = ""

    var arrivalState: String = ""

    var arrivalStateId: String = ""

    var arrivalCity: String = ""

    var arrivalCityId: String = ""

    var arrivalLocationType: String = ""

    var arrivalLocation: String = ""

    var arrivalStreetNo: String = ""

    var arrivalDate: String = ""

    var arrivalTime: String = ""

    var estimatedCost: String = ""

    var deliveryBoyNote: String = ""

    var senderName: String = ""

    var senderMobileNo: String = ""

    var senderMeetStreetNo: String = ""

    var senderMeetLocation: String = ""

    var senderCountry: String = ""

    var senderCountryId: String = ""

    var senderState: String = ""

    var senderStateId: String = ""

    var senderCity: String = ""

    var senderCityId: String = ""

    var senderLocationType: String = ""

    var senderLocation: String = ""

    var receiverName: String = ""

    var receiverMobileNo: String = ""

    var receiverMeetStreetNo: String = ""

    var receiverMeetLocation: String = ""

    var receiverCountry: String = ""

    var receiverCountryId: String = ""

    var receiverState: String = ""

    var receiverStateId: String = ""

    var receiverCity: String = ""

    var receiverCityId: String = ""

    var receiverLocationType: String = ""

    var receiverLocation: String = ""

    /**
     * These coordinates are separate from the per-role coordinate pairs above.
     */
    var latitude:Double = 0.0

    var longitude:Double = 0.0

    /**
     * Each new object gets its own fresh PostmanDTO and TripDTO, so these properties start out
     * non-null.
     */
    var postman: PostmanDTO = PostmanDTO()

    var trip: TripDTO = TripDTO()

    var address:String = ""
}
