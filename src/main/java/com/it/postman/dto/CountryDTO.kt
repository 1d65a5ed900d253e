/*
 * Plain mutable holder for a country's name, flag, codes, millSec and coordinates.
 */
package com.it.postman.dto

class CountryDTO {

    var name: String = ""
    var flag: Int = 0
    var shortCode: String = ""
    var phoneCode: String = ""
    var millSec: Long = 0
    var latitude: String = ""
    var longitude: String = ""
}
