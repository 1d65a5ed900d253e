/*
 * Gson model for the address lookup response. It carries lists of countries, states, cities and
 * location types. Each state points to its country through countryId, and each city points to its
 * state through stateId, so a picker can filter one level by the id chosen at the level above.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AllAddressDTO {
    inner class Country {

        @SerializedName("id")
        @Expose
        var id = ""

        @SerializedName("name")
        @Expose
        var name = ""

        @SerializedName("alpha_2")
        @Expose
        var code = ""

        @SerializedName("is_stripe_bank")
        @Expose
        var isStripeBank = ""

    }

    inner class State {
        @SerializedName("id")
        @Expose
        var id = ""

        @SerializedName("country_id")
        @Expose
        var countryId = ""

        @SerializedName("name")
        @Expose
        var name = ""

        @SerializedName("alpha_2")
        @Expose
        var code = ""

    }

    inner class City {
        @SerializedName("id")
        @Expose
        var id = ""

        @SerializedName("state_id")
        @Expose
        var stateId = ""

        /**
         * Filled from the JSON key city_name, not name.
         */
        @SerializedName("city_name")
        @Expose
        var name = ""

        /**
         * Coordinates arrive here as strings defaulting to "0.0", unlike the Double fields of
         * AddressDTO, so they must be parsed before numeric use.
         */
        @SerializedName("latitude")
        @Expose
        var latitude = "0.0"

        @SerializedName("longitude")
        @Expose
        var longitude = "0.0"
    }

    inner class LocationType {
        @SerializedName("name")
        @Expose
        var name = ""
    }

    /**
     * Each list stays null when its key is absent from the response, so callers must null-check
     * before iterating.
     */
    @SerializedName("country")
    @Expose
    var countryList: List<Country>? = null

    @SerializedName("state")
    @Expose
    var stateList: List<State>? = null

    @SerializedName("city")
    @Expose
    var cityList: List<City>? = null

    @SerializedName("location_type")
    @Expose
    var locationList: List<LocationType>? = null

    @SerializedName("message")
    var message = ""
}
