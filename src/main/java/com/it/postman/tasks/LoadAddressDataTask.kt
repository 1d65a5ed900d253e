/*
 * Downloads the full address catalogue of countries, states, cities and location types through one
 * Retrofit call, then replaces the matching local database tables with it. getData builds the call
 * and wraps it with getDataObservable into an Observable that emits the response body when the
 * request succeeds. It then pulls the "result" object out as an AllAddressDTO. addAddressList maps
 * each DTO list into entity objects and, for each non-empty list, deletes and re-inserts that
 * table on an io thread. The four table writes are separate subscriptions, so their finishing
 * order is not fixed.
 */
package com.it.postman.tasks

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.DB.Entity.CityDB
import com.it.postman.chat.DB.Entity.CountryDB
import com.it.postman.chat.DB.Entity.LocationTypeDB
import com.it.postman.chat.DB.Entity.StateDB
import com.it.postman.data.retrofit.model.Result
import com.it.postman.data.retrofit.rest.ApiClient
import com.it.postman.data.retrofit.rest.ApiInterface
import com.it.postman.dto.AllAddressDTO
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadAddressDataTask(private var context: Context) {

    /**
     * When non-null, getDataObservable returns this instance instead of building a new Observable.
     */
    @Volatile
    private var dataObservable: Observable<Result>? = null
    internal var count = 1

    /**
     * Fetches all address data and stores it in the local database.
     */
    fun getData() {

        // Nothing goes over the network here, because enqueue runs only when the Observable built
        // below is subscribed.
        val call = ApiClient.getClient().create(ApiInterface::class.java).getAllAddressList()
        // Both the subscription and the onNext handling run on io threads, so the JSON parsing and
        // entity mapping stay off the main thread.
        val observable = getDataObservable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())

        // The body is turned back into JSON with Gson so that only its "result" member is parsed
        // as AllAddressDTO. If the request fails, the empty onError ends the flow and the local
        // tables keep their earlier rows. If "result" is absent, result.toString() throws inside
        // onNext, and RxJava passes that to the same empty onError.
        observable.subscribeBy(
                onError = {
                },
                onNext = {
                    val resString = Gson().toJson(it)
                    val responseJson = JSONObject(resString)

                    val result = responseJson.optJSONObject("result")
                    val response = Gson().fromJson(result.toString(), AllAddressDTO::class.java)

                    addAddressList(response)
                }
        )
    }

    /**
     * Wraps the retrofit call into an observable.
     *
     * @param call retrofit call to fetch data from API
     * @return an observable to pass on to the subscribers
     */
    private fun getDataObservable(call: Call<Result>): Observable<Result> {

        // While dataObservable is null, each call builds and returns a new Observable. The class
        // lock only guards that construction, not the network request.
        if (dataObservable == null) {
            synchronized(LoadAddressDataTask::class) {
                // enqueue runs once per subscription. A Retrofit Call can execute only once, so
                // each returned Observable must be subscribed a single time.
                return Observable.create { emitter ->

                    run {

                        call.enqueue(object : Callback<Result> {
                            override fun onResponse(call: Call<Result>?, response: Response<Result>) {

                                val resp = response.body()
                                // Only a 2xx status counts as success. Any other status, such as
                                // 404 or 500, becomes an error that carries no message or cause.
                                if (response.isSuccessful) {
                                    emitter.onNext(resp!!)
                                } else {
                                    emitter.onError(Throwable())
                                    emitter.isDisposed
                                }
                            }

                            // Handles transport failures such as timeouts or no connection. The
                            // request and message are logged, but downstream receives a plain
                            // Throwable, not t.
                            override fun onFailure(call: Call<Result>, t: Throwable) {
                                ApiClient.printRequest(javaClass.getName(), call.request())
                                ApiClient.log(javaClass.getName(), "onFailure-----------------")
                                ApiClient.log(javaClass.getName(), "MESSAGE: " + t.message)
                                emitter.onError(Throwable())
                                t.printStackTrace()
                            }
                        })
                    }
                }
            }
        } else {
            return dataObservable!!
        }
    }

    /**
     * All four DTO lists must be non-null. A null list throws at its !! while the lists are being
     * sized, before any table is written. The catch below then handles it, so no table changes.
     */
    private fun addAddressList(result: AllAddressDTO){

        try {

            // This is a var because the insert lambdas below fetch the instance again if it is
            // still null.
            var dbBase:BaseDB? = BaseDB.getInstance(context)
            val countryList: ArrayList<CountryDB> = ArrayList(result.countryList!!.size)
            val stateList: ArrayList<StateDB> = ArrayList(result.stateList!!.size)
            val cityList: ArrayList<CityDB> = ArrayList(result.cityList!!.size)
            val locationTypeList: ArrayList<LocationTypeDB> = ArrayList(result.locationList!!.size)

            // Country ids from the server are kept as countryId, which states reference through
            // st.countryId.
            for (country in result.countryList!!){
                val cont = CountryDB()
                cont.code = country.code
                cont.name = country.name
                cont.countryId = country.id
                cont.stripeBank = country.isStripeBank

                countryList.add(cont)
            }

            for (state in result.stateList!!){
                val st = StateDB()
                st.code = state.code
                st.name = state.name
                st.countryId = state.countryId
                st.stateId = state.id

                stateList.add(st)
            }

            for (city in result.cityList!!){

                val db = CityDB()
                db.cityId = city.id
                db.stateId = city.stateId
                db.name = city.name
                db.latitude = city.latitude
                db.longitude = city.longitude

                cityList.add(db)
            }

            // Only the name is copied for location types, so no server id is kept for them.
            for (locationType in result.locationList!!) {
                val type = LocationTypeDB()
                type.name = locationType.name

                locationTypeList.add(type)
            }

            // An empty server list skips the write. For example, zero countries leaves the old
            // country rows in place instead of clearing the table.
            if (countryList.isNotEmpty()){
                Observable.create<List<Long>> {emitter ->
                    if (dbBase == null)
                        dbBase = BaseDB.getInstance(context)

                    // The table is cleared before the insert so it mirrors the server list. The
                    // insert returns one row id per entity, so 195 countries give a 195-element
                    // list, which is logged below.
                    dbBase!!.countryDAO().deleteAllCountries()
                    emitter.onNext(dbBase!!.countryDAO().addAllCountries(countryList))
                }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribeBy(
                        onError = {},
                        onNext = { l ->
                            if (l.isNotEmpty())
                                Log.i(this.javaClass.name, "add total " + l.size + " countries ")
                        }
                )
            }

            // States follow the same clear-then-insert pattern, independent of the country write.
            if (stateList.isNotEmpty()){
                Observable.create<List<Long>> {emitter ->
                    if (dbBase == null)
                        dbBase = BaseDB.getInstance(context)

                    dbBase!!.stateDAO().deleteAllStates()
                    emitter.onNext(dbBase!!.stateDAO().addAllStates(stateList))
                }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribeBy(
                        onError = {},
                        onNext = { l ->
                            if (l.isNotEmpty())
                                Log.i(this.javaClass.name, "add total " + l.size + " states ")
                        }
                )
            }

            // Location types are replaced by name only. With an empty list, the existing types
            // stay.
            if (locationTypeList.isNotEmpty()){
                Observable.create<List<Long>> {emitter ->
                    if (dbBase == null)
                        dbBase = BaseDB.getInstance(context)

                    dbBase!!.locationTypeDAO().deleteAllLocationTypes()
                    emitter.onNext(dbBase!!.locationTypeDAO().addAllLocationTypes(locationTypeList))
                }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribeBy(
                        onError = {},
                        onNext = { l ->
                            if (l.isNotEmpty())
                                Log.i(this.javaClass.name, "add total " + l.size + " location Type ")
                        }
                )
            }

            // Any exception thrown inside an Observable.create block goes to its empty onError,
            // not to the catch below, which covers only the synchronous mapping above.
            if (cityList.isNotEmpty()){
                Observable.create<List<Long>> {emitter ->
                    if (dbBase == null)
                        dbBase = BaseDB.getInstance(context)

                    dbBase!!.cityDAO().deleteAllCities()
                    emitter.onNext(dbBase!!.cityDAO().addAllCities(cityList))
                }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribeBy(
                        onError = {},
                        onNext = { l ->
                            if (l.isNotEmpty())
                                Log.i(this.javaClass.name, "add total " + l.size + " cities ")
                        }
                )
            }


        }catch (e:Exception){e.printStackTrace()}
    }
}
