/*
 * Reacts to each LiveDataResult delivered to the track-package details screen, dispatching on
 * requestType when the call succeeded and on errorType when it failed. A Braintree client token
 * opens the drop-in payment screen, and a completed payment reloads the data. Any other successful
 * request is treated as the order: it is stored, the socket listener and session job id are set
 * up, and a delayed refresh fills the views. Failures map to error screens or dialogs.
 */
package com.it.postman.ui

import android.os.Handler

import androidx.lifecycle.Observer

import com.braintreepayments.api.dropin.DropInRequest
import com.it.postman.R
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.dto.OrderDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppController
import com.it.postman.util.BaseInterface

internal class GetDataResultObserver<T>(val details: TrackPackageDetails) : Observer<LiveDataResult> {
    override fun onChanged(result: LiveDataResult?) {
        // Called first for every result, successful or not, with its request type.
        details.onPostGetData(result!!.requestType)
        if (result.isSuccess) {
            when (result.requestType) {
                "braintree-user-token" -> {
                    details.brainTreeClientToken = (result.result.data as UtilityDTO).token
                    val dropInRequest = DropInRequest().clientToken(details.brainTreeClientToken)
                    // The drop-in result comes back to details under BRAINTREE_REQUEST_CODE.
                    details.startActivityForResult(dropInRequest.getIntent(details.activity!!), details.BRAINTREE_REQUEST_CODE)
                }
                "braintree-payment" -> details.getData()
                else -> {
                    // Any request type other than the two Braintree ones is expected to carry an
                    // OrderDTO; data of another type would fail this cast.
                    details.orderDto = result.result.data as OrderDTO
                    details.initEmitterListener()
                    // The event name is per user; for example, user id 42 gives user_notify_42.
                    details.emitterConstant = "user_notify_" + details.appSession!!.user!!.id
                    details.appSession!!.tempJobId = details.orderDto.id
                    details.mSocket = (details.activity!!.application as AppController).getSocket(details.appSession!!.urls!!.chatUrl)
                    details.isSocketConnected()
                    // setData runs 500 ms later on this thread's looper, after the socket wiring
                    // above.
                    Handler().postDelayed(GetDataRefreshTask(this), 500)
                }
            }
        } else
            when (result.errorType) {
                BaseInterface.NETWORK_ERROR -> details.showError(details.getString(R.string.no_internet_connection), details.resources.getString(R.string.network_error),
                        R.drawable.no_internet_connection, details.getString(R.string.try_again))
                BaseInterface.SERVER_ERROR -> {
                    val message = details.resources.getString(R.string.server_error)
                    details.showError(details.getString(R.string.whoops), message, R.drawable.something_went_wrong,
                            details.getString(R.string.try_again))
                }
                BaseInterface.BASE_URL_MISSING -> {
                    // BASE_URL_MISSING triggers a reload of the base URLs before showing the
                    // dialog.
                    BaseUrlTask(details.activity!!, false).getData()
                    details.dialogOK(details.activity!!, details.resources.getString(R.string.whoops), details.resources.getString(R.string.server_error))
                }
                BaseInterface.USER_INFO_MISSING -> details.dialogOK(details.activity!!, details.resources.getString(R.string.whoops), details.resources.getString(R.string.user_info_missing))
                // errorType 400 is shown as a plain message with no try-again label, unlike the
                // other error screens.
                400 -> {
                    val msg = details.resources.getString(R.string.no_record_found)
                    val title = details.getString(R.string.whoops)
                    details.showMessage(title, msg, R.drawable.no_record_found)
                }
                -1 -> {
                    val msg = details.getString(R.string.server_error)
                    val title = details.getString(R.string.whoops)
                    details.showError(title, msg, R.drawable.something_went_wrong, details.getString(R.string.try_again))
                }
            }
    }
}
