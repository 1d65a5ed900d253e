/*
 * Handles the outcome of a Facebook login inside a fragment. On success, it asks the Graph API for
 * the user's profile, reads the fields from the JSON reply and then logs out. On cancel or error,
 * it shows a toast.
 */
package com.it.postman.util

import android.os.Bundle
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.it.postman.BaseFragment
import com.it.postman.dto.UserDTO
import org.json.JSONObject

class FacebookLoginUtil : BaseFragment() {


    val facebookCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
            try {
                val request: GraphRequest =
                    GraphRequest.newMeRequest(loginResult.accessToken
                    ) { `object`, response ->
                        try {
                            // Graph passes a null object when the reply carries no usable user
                            // data, so the user is told instead.
                            if (`object` == null)
                                Toast.makeText(activity, "User info is not getting!", Toast.LENGTH_LONG)
                                    .show()
                            else {

                                `object`.optString("email")
                                `object`.optString("id")
                                `object`.optString("name")
                                `object`.optString("first_name")
                                `object`.optString("last_name")
                                // If picture or its data entry is absent, this chained call
                                // throws, and the catch below prints the trace.
                                `object`.optJSONObject("picture")
                                    .optJSONObject("data").optString("url")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                val parameters = Bundle()
                // The me request returns only the fields named here; optString above yields an
                // empty string for any of them left out.
                parameters.putString("fields", "id,name,first_name,last_name,link,email,picture")
                request.parameters = parameters
                request.executeAsync()
                // Logging out right after queuing does not stop the request, which already holds
                // the login's access token.
                LoginManager.getInstance().logOut()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onCancel() {
            Toast.makeText(activity, "Login cancelled by user!", Toast.LENGTH_LONG).show()
        }

        override fun onError(exception: FacebookException) {
            Toast.makeText(activity, "Login unsuccessful!", Toast.LENGTH_LONG).show()
            exception.printStackTrace()
        }
    }

    interface onGetData {
        fun onGetData(userDTO: UserDTO)
    }
}
