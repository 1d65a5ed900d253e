/*
 * Declares the Retrofit contract for the server. Each method maps one endpoint path to a Call,
 * which the caller runs with execute or enqueue; a Call runs only once and must be cloned to
 * retry. Paths are relative to the base URL set in ApiClient. GET endpoints send their parameters
 * as a query string. POST endpoints send form-encoded bodies, apart from a single multipart
 * upload. Calls that take a token send it in a header named token.
 */
package com.it.postman.data.retrofit.rest

import com.it.postman.data.retrofit.model.Result
import com.it.postman.dto.UrlDTO
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap

/**
 * getBaseUrl is the one call parsed into UrlDTO; every other method is parsed into the shared
 * Result envelope.
 */
interface ApiInterface {
    //get
    @GET("baseurl")
    fun getBaseUrl(): Call<UrlDTO>

    /**
     * Each QueryMap entry is URL-encoded and appended as key=value; Retrofit throws at call time
     * if the map, or any key or value in it, is null. These three calls send no token, and the
     * static Accept header is added to every call.
     */
    @GET("faq")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getFaqList(@QueryMap params: Map<String, String>): Call<Result>

    @GET("page")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getPrivacy(@QueryMap params: Map<String, String>): Call<Result>

    @GET("about")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun aboutUs(@QueryMap params: Map<String, String>): Call<Result>

    /**
     * Takes only the token, so the request has no query string; getBankList has the same shape.
     */
    @GET("bank-info")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getBankInfo(@Header("token") token: String): Call<Result>

    /**
     * The token header plus QueryMap shape set here is shared by most of the GET calls that
     * follow.
     */
    @GET("requests-list")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getRequestList(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    /**
     * Has no token, no parameters and no static header, so this is a bare GET to the path.
     */
    @GET("all-address")
    fun getAllAddressList(): Call<Result>

    @GET("package-list")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getMyPackageList(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("notification-list")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getNotificationList(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("review-by-you")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getReviewList(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("ratings-review")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getReviewAboutList(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("nearby-postman")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getNearByPostman(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("nearby-trip")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getNearByTrip(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("track-lat-long")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getPostmanLocation(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("package-status")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getMyPackageStatus(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("package-details")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getOrderDetails(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("statistics")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getStatics(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("braintree-user-token")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getBrainTreeToken(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    /**
     * Payment verification is a GET, so whatever it needs must travel in the query map, not in a
     * body.
     */
    @GET("verify-paystack-payment")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun verifyPayment(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("trip-list")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getMyTrip(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("trip-status")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getMyTripStatus(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>


    @GET("card-list")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getCardListStripe(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    /**
     * Deleting a card is a GET here, so the card's parameters go in the query string.
     */
    @GET("delete-card")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun deleteCardStripe(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    /**
     * Carries no Accept header, unlike its neighbours; only the token and the query map are sent.
     */
    @GET("chat-history")
    fun getChatHistory(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("paystack-bankList")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getBankList(@Header("token") token: String): Call<Result>

    /**
     * A path with several segments is still relative and is appended after the base URL's path.
     */
    @GET("paystack/user/card-list")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getPaystackCardList(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>


    @GET("trip-detail")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun tripDetail(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("open-requests-list")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getOpenRequestList(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("user-chat-list")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getChatUserList(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>

    @GET("/delete-chat")
    fun getDeleteChatHistory(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>


    @GET("postman-detail")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getPostmanDetails(@Header("token") token: String, @QueryMap params: Map<String, String>): Call<Result>


    //post
    @FormUrlEncoded
    @POST("shipping-cost")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getShippingCost(@Header("token") authorization: String, @FieldMap param: Map<String, String>): Call<Result>

    /**
     * Like getShippingCost above, whose parameter is named authorization but still goes out as the
     * token header. FormUrlEncoded makes Retrofit encode each FieldMap entry into the body and set
     * the form Content-Type; the Accept line only adds a request header.
     */
    @FormUrlEncoded
    @POST("add-itinerary")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun addItinerary(@Header("token") token: String, @FieldMap param: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("add-bankInfo")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun addBankInfo(@Header("token") token: String, @FieldMap param: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("add-package")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun addPackage(@Header("token") token: String, @FieldMap param: Map<String, String>): Call<Result>

    /**
     * Multipart upload. The Part carries its own name and content headers, so the annotation names
     * none, and the type value travels as an HTTP header, not as a part. Retrofit leaves out a
     * null header value and skips a null part.
     */
    @Multipart
    @POST("multi-part-upload-file")
    fun addImage(@Header("type") type: String?, @Part image: MultipartBody.Part?): Call<Result>

    /**
     * The map is typed nullable, but Retrofit rejects a null field map at call time; the same
     * holds for sendOtp, userSocialLogin, userRegistrationTemp and addRatings.
     */
    @FormUrlEncoded
    @POST("login")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun login(@FieldMap params: Map<String, String>?): Call<Result>

    @FormUrlEncoded
    @POST("send-otp")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun sendOtp(@FieldMap params: Map<String, String>?): Call<Result>

    @FormUrlEncoded
    @POST("login-social")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun userSocialLogin(@FieldMap params: Map<String, String>?): Call<Result>

    /**
     * Registration, password reset and the temporary registration call need no token;
     * changePassword below does.
     */
    @FormUrlEncoded
    @POST("registration")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun userRegistration(@FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("forgot-password")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun forgotPassword(@FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("registration-temp")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun userRegistrationTemp(@FieldMap params: Map<String, String>?): Call<Result>

    @FormUrlEncoded
    @POST("new-password")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun updatePassword(@FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("change-password")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun changePassword(@Header("token") token: String, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("support")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun support(@Header("token") token: String, @FieldMap params: Map<String, String>): Call<Result>


    @FormUrlEncoded
    @POST("update-package")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun updatePackage(@Header("token") token: String, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("add-rating")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun addRatings(@Header("token") token: String, @FieldMap params: Map<String, String>?): Call<Result>

    @FormUrlEncoded
    @POST("add-social-profile")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun addSocialProfile(@Header("token") token: String, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("edit-profile")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun editProfile(@Header("token") token: String, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("add-card")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun addCardStripe(@Header("token") token: String, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("stripe-payment")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun stripePayment(@Header("token") token: String, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("braintree-payment")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun getBraintreePaymentVerification(@Header("token") token: String, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("paystack-auth-charge")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun payStackAuthCharge(@Header("token") token: String, @FieldMap params: Map<String, String>): Call<Result>

    /**
     * The token may be null, and Retrofit then leaves out the token header entirely instead of
     * sending it empty; the next four calls accept a null token in the same way.
     */
    @FormUrlEncoded
    @POST("send-payment-request")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun sendPaymentRequest(@Header("token") token: String?, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("update-trip-status")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun updateTripStatus(@Header("token") token: String?, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("update-package-status")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun updateOrderStatus(@Header("token") token: String?, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("update-trackLatLong")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun updateTrackLatLong(@Header("token") token: String?, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("delete-notification")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun deleteNotification(@Header("token") token: String?, @FieldMap params: Map<String, String>): Call<Result>

    /**
     * These paths use underscores where most others use hyphens; a path must match the server's
     * route exactly.
     */
    @FormUrlEncoded
    @POST("block_user")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun blockUser(@Header("token") token: String?, @FieldMap params: Map<String, String>): Call<Result>

    @FormUrlEncoded
    @POST("unblock_user")
    @Headers("Accept: application/x-www-form-urlencoded")
    fun unBlockUser(@Header("token") token: String?, @FieldMap params: Map<String, String>): Call<Result>


}
