/*
 * Keeps the app's session values in one private SharedPreferences file named after the package
 * plus ".AppSession", reached through the single shared instance that getInstance returns.
 * getInstance must run first with a Context, since it opens the file and the editor that every
 * accessor dereferences. Flags and plain strings are read straight from the file with a fixed
 * default. The URL, user and temporary request objects are stored as Gson JSON and are also held
 * in memory after a set, so later gets return that object without parsing. Every write uses apply,
 * and the property forms near the end route to the same get and set methods.
 */
package com.it.postman.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.dto.TempRequestDTO
import com.it.postman.dto.UrlDTO
import com.it.postman.dto.UserDTO
import java.util.Calendar
import java.util.concurrent.TimeUnit

class AppSession {

    /**
     * Only the matching setters fill these. When one is null, its getter parses the stored JSON on
     * each call and does not keep the result here.
     */
    private var urlDTO: UrlDTO? = null
    private var userDTO: UserDTO? = null
    private var tempRequestDTO: TempRequestDTO? = null

    fun isShowWelcomeScreen(): Boolean {
        // Defaults to true, so the welcome screen counts as due until a false value has been
        // saved.
        return sharedPref!!.getBoolean("isShowWelcomeScreen", true)
    }

    fun setShowWelcomeScreen(isShowWelcomeScreen: Boolean) {
        editor!!.putBoolean("isShowWelcomeScreen", isShowWelcomeScreen)
        editor!!.apply()
    }

    fun getUrls(): UrlDTO? {
        try {
            if (urlDTO != null)
                return urlDTO

            val urls = sharedPref!!.getString("urls", null)

            if (urls != null) {
                val type = object : TypeToken<UrlDTO>() {

                }.type
                // The anonymous TypeToken subclass captures UrlDTO as the target type. Any parse
                // error, such as malformed JSON, is caught below and reported as null.
                return Gson().fromJson<UrlDTO>(urls, type)
            }
            return null

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    fun setUrls(dto: UrlDTO?) {
        this.urlDTO = dto
        // Gson writes a null dto as the text null. getUrls later parses that back to null, rather
        // than finding the key absent.
        editor!!.putString("urls", Gson().toJson(dto))
        editor!!.apply()
    }

    fun getUser(): UserDTO? {
        try {
            if (userDTO != null)
                return userDTO

            val user = sharedPref!!.getString("user", null)

            if (user != null) {
                val type = object : TypeToken<UserDTO>() {

                }.type
                return Gson().fromJson<UserDTO>(user, type)
            }
            return null

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    fun setUser(userDTO: UserDTO?) {
        this.userDTO = userDTO
        // A null string removes the key in SharedPreferences, so getUser falls back to null
        // through its missing-key path.
        if (userDTO == null)
            editor!!.putString("user", null)
        else
            editor!!.putString("user", Gson().toJson(userDTO))
        editor!!.apply()
    }


    fun getTempRequest(): TempRequestDTO? {
        try {
            if (tempRequestDTO != null)
                return tempRequestDTO

            val tempRequestJson = sharedPref!!.getString("getTempRequest", null)

            if (tempRequestJson != null) {
                val type = object : TypeToken<TempRequestDTO>() {

                }.type
                return Gson().fromJson<TempRequestDTO>(tempRequestJson, type)
            }
            return null

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    fun setTempRequest(tempRequestDTO: TempRequestDTO?) {
        this.tempRequestDTO = tempRequestDTO
        // Logs the whole request at info level, through its toString, each time it is set.
        Log.i(javaClass.name,"tempRequestDTO : ================================="+tempRequestDTO)
        editor!!.putString("getTempRequest", Gson().toJson(tempRequestDTO))
        editor!!.apply()
    }

    fun getFcmToken(): String {
        return sharedPref!!.getString("fcmToken", "")!!
    }

    fun setFcmToken(fcmToken: String) {
        editor!!.putString("fcmToken", fcmToken)
        editor!!.apply()
    }


    fun getLoginId(): String {
        return sharedPref!!.getString("loginId", "")!!
    }

    fun setLoginId(loginId: String) {
        editor!!.putString("loginId", loginId)
        editor!!.apply()
    }

    fun getPassword(): String {
        return sharedPref!!.getString("password", "")!!
    }

    fun setPassword(password: String) {
        editor!!.putString("password", password)
        editor!!.apply()
    }


    fun getLastUserId(): String {
        return sharedPref!!.getString("lastUserId", "")!!
    }

    fun setLastUserId(lastUserId: String) {
        editor!!.putString("lastUserId", lastUserId)
        editor!!.apply()
    }


    fun getTempJobId(): String {
        return sharedPref!!.getString("tempJobId", "")!!
    }

    fun setTempJobId(tempJobId: String) {
        // From here on the setters swap the shared editor for a fresh one from edit() before
        // writing, and that new editor is what later writes use.
        editor = sharedPref!!.edit()
        editor!!.putString("tempJobId", tempJobId)
        editor!!.apply()
    }


    fun getFilePath(): String {
        return sharedPref!!.getString("getFilePath", "")!!
    }

    fun setFilePath(imagePath: String) {
        editor = sharedPref!!.edit()
        editor!!.putString("getFilePath", imagePath)
        editor!!.apply()
    }

    fun getSelectedProfile(): String {
        // Unlike the other string getters, an unset selection reads as "courier".
        return sharedPref!!.getString("selectedProfile", "courier")!!
    }

    fun setSelectedProfile(selection: String) {
        editor = sharedPref!!.edit()
        editor!!.putString("selectedProfile", selection)
        editor!!.apply()
    }


    fun isAddressUpdate(): String {
        return sharedPref!!.getString("isAddressUpdate", "")!!
    }

    fun setAddressUpdate(isAddressUpdate: String) {
        editor = sharedPref!!.edit()
        editor!!.putString("isAddressUpdate", isAddressUpdate)
        editor!!.apply()
    }


    fun getCropImagePath(): String {
        return sharedPref!!.getString("getCropImagePath", "")!!
    }

    fun setCropImagePath(cropImagePath: String) {
        editor = sharedPref!!.edit()
        editor!!.putString("getCropImagePath", cropImagePath)
        editor!!.apply()
    }


    fun setLastActiveTime() {
        editor!!.putLong("getLastActiveTime", Calendar.getInstance().timeInMillis).apply()
        editor!!.apply()
    }

    val lastActiveTime: Long
        get() {
            try {
                // Gives the whole seconds since setLastActiveTime last ran: a stored time 90,500
                // ms before now gives 90. With no stored time, the default 0 makes this the number
                // of seconds since the epoch.
                return TimeUnit.MILLISECONDS.toSeconds(
                        Calendar.getInstance().timeInMillis - sharedPref!!.getLong("getLastActiveTime", 0)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Reached only when the read or the arithmetic throws; callers then see 1 second.
            return 1
        }

    // Property forms of the accessors above, for the callers that use property syntax.
    var urls: UrlDTO?
        @JvmName("urlsValue") get() = getUrls()
        /**
         * Each accessor has a JvmName because the property's default JVM getter and setter would
         * have the same names and signatures as the get and set functions declared above, which
         * Kotlin rejects as a platform clash.
         */
        @JvmName("urlsValue") set(value) = setUrls(value)
    var user: UserDTO?
        @JvmName("userValue") get() = getUser()
        @JvmName("userValue") set(value) = setUser(value)
    var tempRequest: TempRequestDTO?
        @JvmName("tempRequestValue") get() = getTempRequest()
        @JvmName("tempRequestValue") set(value) = setTempRequest(value)
    var fcmToken: String
        @JvmName("fcmTokenValue") get() = getFcmToken()
        @JvmName("fcmTokenValue") set(value) = setFcmToken(value)
    var loginId: String
        @JvmName("loginIdValue") get() = getLoginId()
        @JvmName("loginIdValue") set(value) = setLoginId(value)
    var password: String
        @JvmName("passwordValue") get() = getPassword()
        @JvmName("passwordValue") set(value) = setPassword(value)
    var lastUserId: String
        @JvmName("lastUserIdValue") get() = getLastUserId()
        @JvmName("lastUserIdValue") set(value) = setLastUserId(value)
    var tempJobId: String
        @JvmName("tempJobIdValue") get() = getTempJobId()
        @JvmName("tempJobIdValue") set(value) = setTempJobId(value)
    var filePath: String
        @JvmName("filePathValue") get() = getFilePath()
        @JvmName("filePathValue") set(value) = setFilePath(value)
    var selectedProfile: String
        @JvmName("selectedProfileValue") get() = getSelectedProfile()
        @JvmName("selectedProfileValue") set(value) = setSelectedProfile(value)
    var cropImagePath: String
        @JvmName("cropImagePathValue") get() = getCropImagePath()
        @JvmName("cropImagePathValue") set(value) = setCropImagePath(value)

    companion object {
        // These live in the companion, so they belong to the single instance's class and stay set
        // across getInstance calls.
        private var editor: SharedPreferences.Editor? = null
        private var sharedPref: SharedPreferences? = null
        private var appSession: AppSession? = null

        fun getInstance(context: Context): AppSession {
            // The first caller's Context opens the file. Later calls ignore their Context and
            // return the same instance.
            if (appSession == null) {
                appSession = AppSession()
                try {
                    sharedPref = context.getSharedPreferences(context.packageName + ".AppSession", Context.MODE_PRIVATE)
                    editor = sharedPref!!.edit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return appSession!!
        }
    }
}
