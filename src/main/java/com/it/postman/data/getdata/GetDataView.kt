/*
 * Contract for a screen that owns a GetDataViewModel and a map of request values, with hooks to
 * start requests and to show messages, errors or progress; defaults let callers omit arguments.
 */
package com.it.postman.data.getdata

import com.it.postman.R
import java.util.HashMap

interface GetDataView {
    var getDataViewModel: GetDataViewModel?
    val values: HashMap<String, String>
    fun initGetData()
    fun checkPreGetData(requestType: String = "")
    fun onPostGetData(requestType: String = "")
    fun getData(vararg params: String = arrayOf(""))
    fun showMessage(title: String = "", message: String = "", image: Int = R.mipmap.ic_launcher_round)
    fun showError(title: String = "", message: String = "", image: Int = R.mipmap.ic_launcher_round, action: String = "Try Again")
    fun showProgress()
}
