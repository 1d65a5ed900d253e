/*
 * Contract for a screen that runs an update request: setup, pre-check, post-handling, the request
 * values and the screen's view model.
 */
package com.it.postman.data.updatedata

interface UpdateDataView {
    fun initUpdateData()
    fun onPostUpdateData(requestType: String="")
    fun checkPreUpdateData(requestType: String="")
    val upValues: HashMap<String, String>
    var updateDataViewModel: UpdateDataViewModel?
}
