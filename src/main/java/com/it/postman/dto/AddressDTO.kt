/*
 * Unannotated address record that pairs country, state and city names with their ids, plus
 * coordinates and an isChecked selection flag.
 */
package com.it.postman.dto

class AddressDTO{
    var id = ""
    var country = ""
    var countryId = ""
    var state = ""
    var stateId = ""
    var city = ""
    var cityId = ""
    var location = ""
    var streetNo = ""
    var type = ""
    var latitude = 0.0
    var longitude = 0.0
    var isChecked: Boolean = false

}
