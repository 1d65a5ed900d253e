/*
 * Runs an update request and reports every outcome through one LiveData. fetchData stores the
 * session and utilities and builds the API service, then updateData checks the network and the
 * saved URLs. A failed check posts a LiveDataResult holding an error type; otherwise
 * UpdateDataModel makes the call and hands its result back through onFetchData. Each result
 * carries the request type it was started with.
 */
package com.it.postman.data.updatedata

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.retrofit.rest.ApiClient
import com.it.postman.data.retrofit.rest.ApiInterface
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities

class UpdateDataViewModel : ViewModel(), UpdateDataModel.OnDataListener {

    private var utilities: Utilities? = null
    private var appSession: AppSession? = null
    private var apiService: ApiInterface? = null

    /**
     * Created lazily by getSuccessData(); it must be obtained before fetchData, since every post
     * dereferences it.
     */
    private var resultOnSuccess: MutableLiveData<LiveDataResult>? = null

    /** Property form of getSuccessData() for the screens that observe `successData`. */
    val successData: MutableLiveData<LiveDataResult>
        /**
         * Given a separate JVM name because the property's default getter would clash with
         * getSuccessData().
         */
        @JvmName("successDataValue") get() = getSuccessData()

    fun getSuccessData(): MutableLiveData<LiveDataResult> {
        if (resultOnSuccess == null) {
            resultOnSuccess = MutableLiveData<LiveDataResult>()
        }
        return this.resultOnSuccess!!;
    }

    fun fetchData(values: HashMap<String, String>,appSession: AppSession,utilities: Utilities,case: String) {
        this.appSession=appSession
        this.utilities=utilities
        apiService = ApiClient.getClient().create(ApiInterface::class.java)
        updateData(values,case)
    }

    /**
     * postValue works from any thread the model calls back on.
     */
    override fun onFetchData(result: LiveDataResult) {
        resultOnSuccess!!.postValue(result)
    }

    /*get update data*/
    private fun updateData(values: HashMap<String, String>,case: String) {
        val result = LiveDataResult()
        result.requestType = case
        try {

            if (!utilities!!.isNetworkAvailable) { // Not connected to internet
                result.errorType=BaseInterface.NETWORK_ERROR
                resultOnSuccess!!.postValue(result)
            } else {
                if (appSession!!.urls == null) { // URL not yet saved
                    result.errorType=BaseInterface.BASE_URL_MISSING
                    resultOnSuccess!!.postValue(result)
                }else{
                    val model = UpdateDataModel()
                    model.updateData(values,case, apiService!!, this)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
