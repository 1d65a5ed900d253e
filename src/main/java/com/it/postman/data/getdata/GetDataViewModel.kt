/*
 * Runs one request per fetchData call and reports every outcome through a single LiveData of
 * LiveDataResult that the screen observes. Network and stored server URLs are checked first, and
 * an error result is posted at once if either fails; otherwise GetDataModel performs the call and
 * hands its result back through onFetchData, which posts to the same LiveData.
 */
package com.it.postman.data.getdata

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.retrofit.rest.ApiClient
import com.it.postman.data.retrofit.rest.ApiInterface
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import java.util.HashMap

class GetDataViewModel : ViewModel(), GetDataModel.OnDataListener {
    @Volatile
    private var resultOnSuccess: MutableLiveData<LiveDataResult>? = null
    private var apiService: ApiInterface? = null
    var appSession: AppSession? = null
    var utilities: Utilities? = null
    /** Property form of getSuccessData() for the screens that observe `successData`. */
    val successData: MutableLiveData<LiveDataResult>
        @JvmName("successDataValue") get() = getSuccessData()

    /**
     * Creates the holder on first use and then keeps returning it; it must be read once before
     * fetchData, because both posting paths dereference it with !!.
     */
    fun getSuccessData(): MutableLiveData<LiveDataResult> {
        if (resultOnSuccess == null) {
            resultOnSuccess = MutableLiveData()
        }
        return resultOnSuccess!!
    }

    /**
     * postValue may be called from any thread; the value reaches observers on the main thread.
     */
    override fun onFetchData(result: LiveDataResult) {
        resultOnSuccess!!.postValue(result)
    }

    fun fetchData(values: HashMap<String, String>, appSession: AppSession, utilities: Utilities, case: String, vararg params: String = arrayOf("")) {
        this.appSession = appSession
        this.utilities = utilities
        // A new service proxy is made on each fetch, but it comes from the single Retrofit
        // instance that ApiClient caches.
        apiService = ApiClient.getClient().create(ApiInterface::class.java)
        getData(values, case)
    }

    private fun getData(hashMap: HashMap<String, String>, request: String) {
        val progressData = LiveDataResult()
        progressData.requestType = request
        // An exception here is printed and dropped, so no result is posted and the observer gets
        // nothing for this request.
        try {
            // no network connection
            if (!utilities!!.isNetworkAvailable) {
                // requestType is set before either early return, so the observer can tell which
                // request the error belongs to.
                progressData.errorType = BaseInterface.NETWORK_ERROR
                resultOnSuccess!!.postValue(progressData)
                return
            }
            // no server URLs available in the session
            if (appSession!!.urls == null) {
                progressData.errorType = BaseInterface.BASE_URL_MISSING
                resultOnSuccess!!.postValue(progressData)
                return
            }
            // The view model passes itself as the listener, so the reply comes back through
            // onFetchData.
            val getDataModel = GetDataModel()
            getDataModel.getData(hashMap, request, apiService!!, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
