/*
 * Bundles app-wide helpers behind a singleton: lenient number parsing and formatting, date
 * reformatting, email and phone checks, device and app identity, country lookups from a bundled
 * JSON raw resource, file and media-store paths, and AlarmManager scheduling for the chat service
 * and a location broadcast receiver. Companion helpers need no context. Instance methods that
 * reach Android services or resources read the context stored by getInstance, so getInstance must
 * run before them. Many methods catch exceptions, print the stack trace and return a fallback such
 * as 0, "", null, false or an empty object instead of throwing.
 */
package com.it.postman.util

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.core.content.ContextCompat

import com.it.postman.R
import com.it.postman.UpdateLocation.MyReciever
import com.it.postman.chat.utils.ChatService
import com.it.postman.dto.CountryDTO

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Utilities : BaseInterface {

    /**
     * Holds the ConnectivityManager fetched on the latest isNetworkAvailable call; it is looked up
     * again on every call, so it never goes stale.
     */
    private var cm: ConnectivityManager? = null

    companion object {
        /**
         * Shared by every instance method; each getInstance call overwrites it, so methods use
         * whichever context was passed last.
         */
        private var context: Context? = null
        private var utilities: Utilities? = null
        /**
         * Matches the digits-only form produced by checkMobile: 9 to 12 digits and nothing else.
         */
        private val MOBILE_NUMBER_PATTERN: Pattern = Pattern.compile("^[0-9]{9,12}$")
        private val EMAIL_ADDRESS_PATTERN: Pattern = Pattern.compile(
                "^([a-zA-Z0-9._-]+)@(([a-zA-Z0-9_-]{1,67})|([a-zA-Z0-9-]+" + "\\.[a-zA-Z0-9-]{1,67}))\\" + ".(([a-zA-Z]{2,6})(\\.[a-zA-Z]{2,6})?)\$")
        /**
         * Recomputed on every read, so getNewFile sees the current storage state rather than the
         * state at class load.
         */
        private val isSDCARDMounted: Boolean
            get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

        /**
         * The Utilities object is created once and reused, but the context is replaced on every
         * call. Call this before any instance method that needs a context.
         */
        fun getInstance(mContext: Context): Utilities {
            context = mContext
            if (utilities == null) utilities = Utilities()
            return utilities!!
        }

        /**
         * Only the first character changes. For example, "hello world" becomes "Hello world". An
         * empty input is returned as is.
         */
        fun upperCaseFirst(value: String): String {
            if (TextUtils.isEmpty(value)) {
                return value
            }
            val arr = value.toCharArray()
            arr[0] = Character.toUpperCase(arr[0])
            return String(arr)
        }

        /**
         * For example, "-12.5" and "7" match, but "1e5", ".5" and "1,000" do not.
         */
        fun isNumeric(str: String): Boolean {
            return str.matches("-?\\d+(\\.\\d+)?".toRegex()) //match a number with optional '-' and decimal.
        }

        /**
         * Parses with English symbols, so "1,234.5" gives 1234.5. NumberFormat.parse reads the
         * longest valid prefix, so "12abc" gives 12. Empty, "null" (any case) or text with no
         * leading number gives 0.0.
         */
        fun getDouble(sValue: String): Double {
            val nf = NumberFormat.getInstance(Locale.ENGLISH)
            var value: Double = 0.0
            var number: Number? = null
            try {
                if (TextUtils.isEmpty(sValue) || sValue.equals("null", ignoreCase = true)) {
                    return value
                }
                number = nf.parse(sValue)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            if (number != null) {
                value = number.toDouble()
            }
            return value
        }

        /**
         * Same parsing as getDouble, then truncated to Long. For example, "3.9" gives 3, and
         * "-2.7" gives -2. Empty, "null" or unparseable input gives 0.
         */
        fun getLong(sValue: String): Long {
            val nf = NumberFormat.getInstance(Locale.ENGLISH)
            var value: Long = 0

            var number: Number? = null
            try {
                if (TextUtils.isEmpty(sValue) || sValue.equals("null", ignoreCase = true)) {
                    return value
                }
                number = nf.parse(sValue)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            if (number != null) {
                value = number.toLong()
            }

            return value
        }

        /**
         * Same as getLong but narrowed to Int with Number.toInt. Empty, "null" or unparseable
         * input gives 0.
         */
        fun getInt(sValue: String): Int {
            val nf = NumberFormat.getInstance(Locale.ENGLISH)
            var i = 0
            var number: Number? = null
            try {
                if (TextUtils.isEmpty(sValue) || sValue.equals("null", ignoreCase = true)) {
                    return i
                }
                number = nf.parse(sValue)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            if (number != null) {
                i = number.toInt()
            }
            return i
        }

        /**
         * Uses the device's default locale and keeps at least two decimals. For example, in a US
         * locale 1234.5 becomes "1,234.50". The default maximum of three decimals rounds 1.23456
         * to "1.235". If formatting throws, it falls back to plain string concatenation.
         */
        fun getNumberFormattedValue(value: Double): String {
            try {
                val numberFormat = NumberFormat.getInstance()
                numberFormat.minimumFractionDigits = 2
                return numberFormat.format(value)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return "" + value
        }

        /**
         * Float overload with the same rules as the Double version.
         */
        fun getNumberFormattedValue(value: Float): String {
            try {
                val numberFormat = NumberFormat.getInstance()
                numberFormat.minimumFractionDigits = 2
                return numberFormat.format(value)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return "" + value
        }

        /**
         * Drops only an all-zero fraction of one or two digits. For example, "12.0" and "12.00"
         * give "12", but "12.50" is returned unchanged.
         */
        fun formatPrice(value: String): String {
            return if (value.endsWith(".0") || value.endsWith(".00"))
                value.split(".")[0]
            else
                value
        }


        /**
         * Null or empty input gives "N/A". The literal "null" is returned as is, and so is any
         * text that is not a number. A number is shown with exactly two decimals, so "7" gives
         * "7.00" and "3.14159" gives "3.14".
         */
        fun getFormattedValue(value: String?): String {
            if (TextUtils.isEmpty(value)) {
                return "N/A"
            }
            val formattedValue: String
            val df = DecimalFormat("0.00")
            try {
                if (value != "" && value != "null") {
                    df.minimumFractionDigits = 2
                    formattedValue = df.format(java.lang.Double.parseDouble(value))
                } else {
                    return value!!
                }

            } catch (e: NumberFormatException) {
                e.printStackTrace()
                return value!!

            } catch (e: Exception) {
                e.printStackTrace()
                return value!!
            }

            return formattedValue
        }

        /**
         * Returns the destination path on success and the source path on any failure. Callers can
         * compare the result to the source path to tell which happened.
         */
        fun copyFileUsingStream(sourceFilePath: String, destinationFilePath: String): String {
            var inStream: InputStream? = null
            var outStream: OutputStream? = null
            try {
                inStream = FileInputStream(File(sourceFilePath))
                outStream = FileOutputStream(File(destinationFilePath))
                var read = 0
                val buffer = ByteArray(1024)
                read = inStream.read(buffer)
                // InputStream.read returns -1 at end of stream, which ends the loop. Each pass
                // copies only the bytes actually read into the 1 KB buffer.
                while (read > 0) {
                    outStream.write(buffer, 0, read)
                    read = inStream.read(buffer)
                }

                return destinationFilePath
            } catch (e: Exception) {
                val msg = "Unable to copy file:" + e.message
                println(msg)
                e.printStackTrace()
                return sourceFilePath
            } finally {
                // Both closes share one try, so an IOException from closing the input skips
                // closing the output.
                try {
                    inStream?.close()
                    outStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Returns false on any exception, including when getInstance has not yet set a context.
     */
    // Property forms of the accessors below, for the callers that use property syntax.
    val isNetworkAvailable: Boolean
        /**
         * The getters are renamed for the JVM because a property named isNetworkAvailable or
         * deviceInfo would otherwise get the same JVM signature as the matching function below.
         */
        @JvmName("isNetworkAvailableValue") get() = isNetworkAvailable()
    val deviceInfo: JSONObject
        @JvmName("deviceInfoValue") get() = getDeviceInfo()
    val deviceId: String
        @JvmName("deviceIdValue") get() = getDeviceId()
    val appVersion: String
        @JvmName("appVersionValue") get() = getAppVersion()
    val countryList: MutableList<CountryDTO>
        @JvmName("countryListValue") get() = getCountryList()

    /**
     * Reports true only when an active network exists and reports itself connected. A missing
     * context falls into the catch and gives false.
     */
    fun isNetworkAvailable(): Boolean {
        try {
            cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = cm!!.activeNetworkInfo
            if (ni != null && ni.isConnected) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Gathers Build fields into one JSON object. "Base" is always the constant 1. Failures while
     * building give an empty JSONObject.
     */
    fun getDeviceInfo(): JSONObject {
        try {
            val data = JSONObject()
            data.put("Serial", Build.SERIAL)
            data.put("Model", Build.MODEL)
            data.put("Id", Build.ID)
            data.put("Manufacture", Build.MANUFACTURER)
            data.put("Brand", Build.BRAND)
            data.put("Type", Build.TYPE)
            data.put("User", Build.USER)
            data.put("Base", 1)
            data.put("Incremental", Build.VERSION.INCREMENTAL)
            data.put("Sdk", Build.VERSION.SDK)
            data.put("Brand", Build.BRAND)
            data.put("Host", Build.HOST)
            data.put("VersionCode", Build.VERSION.RELEASE)
            data.put("Device", Build.DEVICE)
            data.put("Display", Build.DISPLAY)
            data.put("Product", Build.PRODUCT)
            return data
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return JSONObject()
    }


    /**
     * Returns "" unless READ_PHONE_STATE is granted. The identifier source depends on the API
     * level: ANDROID_ID on Q and later, getImei on O to P, and getDeviceId below O.
     */
    fun getDeviceId(): String {
        var deviceCode = ""
        try {
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return ""
            }
            val manager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceCode = Settings.Secure.getString(context!!.getContentResolver(), Settings.Secure.ANDROID_ID)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceCode = manager.getImei();
            } else {
                deviceCode = manager.getDeviceId();
            }

            // The platform calls can return null, and null is normalised to "" so callers always
            // get a String.
            if (deviceCode == null) {
                deviceCode = ""
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return deviceCode
    }

    /**
     * Returns the versionName of this package, or "" if the lookup fails or no context is set.
     */
    fun getAppVersion(): String {
        var versionCode = ""
        try {
            val manager = context!!.packageManager
            val info = manager.getPackageInfo(context!!.packageName, 0)
            versionCode = info.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return versionCode
    }

    fun checkEmail(email: String): Boolean {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches()
    }

    /**
     * Strips every non-digit before matching. For example, "(555) 123-4567" becomes "5551234567",
     * which is 10 digits, so it passes.
     */
    fun checkMobile(mobile: String): Boolean {
        return MOBILE_NUMBER_PATTERN.matcher(mobile.replace("[^0-9]".toRegex(), "")).matches()
    }

    /**
     * Builds a drawable name "country_" plus the lowercased ISO code, so "US" looks up
     * "country_us". getIdentifier returns 0 when no such drawable exists, and a failure also gives
     * 0.
     */
    @DrawableRes
    private fun getFlagResource(context: Context?, countryIso: String): Int {
        try {
            return context!!.resources.getIdentifier("country_" + countryIso.toLowerCase(), "drawable", context.packageName)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0
    }

    @Throws(IOException::class)
    private fun readRawFileAsString(context: Context?, @RawRes rawFile: Int): String {
        val inputStream = context!!.resources.openRawResource(rawFile)
        val reader = BufferedReader(InputStreamReader(inputStream))
        val sb = StringBuffer()

        var line: String?
        line = reader.readLine()
        while (line != null) {
            sb.append(line)
            line = reader.readLine()
        }

        reader.close()
        return sb.toString()
    }

    /**
     * Takes the country from the mobile network's ISO code, or from the default locale when that
     * is empty. It then returns the first raw-resource entry whose "alpha-2" matches, ignoring
     * case. It returns null when nothing matches or on any error. An entry without "alpha-2"
     * throws inside the loop and ends the search with null.
     */
    fun getCountryDefault(): CountryDTO? {
        var dto: CountryDTO? = null
        try {
            val manager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var countryCode = manager.networkCountryIso
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = Locale.getDefault().country
            }
            val jsonContent = readRawFileAsString(context, R.raw.country_codes)
            val jsonArray = JSONArray(jsonContent)
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                if (countryCode.equals(json.getString("alpha-2"), ignoreCase = true)) {
                    dto = CountryDTO()
                    dto.name = json.optString("name")
                    dto.phoneCode = json.optString("phone-code")
                    dto.shortCode = json.optString("alpha-2")
                    dto.flag = getFlagResource(context, dto.shortCode)
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return dto
    }

    /**
     * Builds one CountryDTO per JSON entry, with optString giving "" for missing fields. The list
     * is sorted by name, ignoring case. On an error it returns the entries collected so far,
     * unsorted, because the sort is skipped.
     */
    fun getCountryList(): MutableList<CountryDTO> {
        val countries = ArrayList<CountryDTO>()
        try {
            val jsonContent = readRawFileAsString(context, R.raw.country_codes)
            val jsonArray = JSONArray(jsonContent)
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val dto = CountryDTO()
                dto.name = json.optString("name")
                dto.phoneCode = json.optString("phone-code")
                dto.shortCode = json.optString("alpha-2")
                dto.flag = getFlagResource(context, dto.shortCode)
                countries.add(dto)
            }
            countries.sortWith(Comparator { country1, country2 -> country1.name.compareTo(country2.name, ignoreCase = true) })
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return countries
    }

    /**
     * Accepts a dial code with or without a leading "+". For example, "91" matches a stored "91"
     * directly, and matches a stored "+91" through the prefixed form. The first matching entry
     * wins.
     */
    fun getCountrySelected(countryCode: String): CountryDTO? {
        var dto: CountryDTO? = null
        try {
            val jsonContent = readRawFileAsString(context, R.raw.country_codes)
            val jsonArray = JSONArray(jsonContent)
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                if (countryCode.equals(json.getString("phone-code"), ignoreCase = true) || ("+" + countryCode).equals(json.getString("phone-code"), ignoreCase = true)) {
                    dto = CountryDTO()
                    dto.name = json.optString("name")
                    dto.phoneCode = json.optString("phone-code")
                    dto.shortCode = json.optString("alpha-2")
                    dto.flag = getFlagResource(context, dto.shortCode)
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return dto
    }

    /**
     * directoryName is appended to the external storage path with no separator, so it needs its
     * own leading "/". When storage is not mounted, the file goes straight into the app's internal
     * files directory, ignoring directoryName.
     */
    fun getNewFile(directoryName: String, imageName: String): File {
        val folder = Environment.getExternalStorageDirectory().toString() + directoryName
        val file: File
        if (isSDCARDMounted) {
            File(folder).mkdirs()
            file = File(folder, imageName)
        } else {
            val path = context!!.filesDir
            file = File(path, imageName)
        }
        return file
    }

    /**
     * Reads the first row's DATA column. It returns "" if the query gives no cursor or no rows.
     * This method has no try, so a missing DATA column throws IllegalArgumentException to the
     * caller.
     */
    fun getAbsolutePath(uri: Uri): String {
        val projection = arrayOf<String>(MediaStore.MediaColumns.DATA)
        Log.d(javaClass.name, "cameraUri : $uri")
        val cursor = context!!.contentResolver.query(uri,
                projection, null, null, null)
        var image_path = ""
        if (cursor != null) {
            val dataIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            if (cursor.moveToFirst()) {
                image_path = cursor.getString(dataIndex)
            }
        }
        return image_path
    }

    /**
     * The result of moveToFirst is not checked, so an empty cursor makes getString throw. That
     * exception is caught, and the method returns "".
     */
    fun getAbsolutePathChat(uri: Uri): String? {
        var image_path = ""
        try {
            val projection = arrayOf<String>(MediaStore.MediaColumns.DATA)

            val cursor = context!!.contentResolver.query(uri,
                    projection, null, null, null)
            Log.d(javaClass.name, "cameraUri : $uri")
            if (cursor != null) {
                val dataIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                cursor.moveToFirst()
                image_path = cursor.getString(dataIndex)
            }
            cursor?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return image_path
    }


    /**
     * Same parsing rules and fallbacks as the companion getDouble, available on the instance.
     */
    fun getDouble(sValue: String): Double {
        val nf = NumberFormat.getInstance(Locale.ENGLISH)
        var value: Double = 0.0
        var number: Number? = null
        try {
            if (TextUtils.isEmpty(sValue) || sValue.equals("null", ignoreCase = true)) {
                return value
            }
            number = nf.parse(sValue)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        if (number != null) value = number.toDouble()
        return value
    }


    /**
     * At KitKat and below this sets a repeating alarm that starts now and fires every 60,000 ms.
     * Later versions get one exact alarm, either now (schedule is 0) or one minute ahead. The
     * intent data URI and request code 0 must match stopChatService so its cancel finds this
     * alarm.
     */
    fun startChatService(onCurrentTime: Boolean) {
        try {
            val currentTime = Calendar.getInstance()
            var schedule = 0L
            val msgIntent = Intent(context, ChatService::class.java)
            msgIntent.data = Uri.parse("SERVICE_CHAT_1001")
            val pendingIntent = PendingIntent.getService(context, 0, msgIntent, 0)
            val alarmManager = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTime.timeInMillis, (1000 * 60).toLong(), pendingIntent)
            } else {
                if (onCurrentTime) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, currentTime.timeInMillis + schedule, pendingIntent)
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, currentTime.timeInMillis + 1000 * 60, pendingIntent)
                }

            }
            Log.i(this.javaClass.name, "startChatService !!! @@@ ### $$$ %%% ^^^ &&& ***")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The order matters. The running service is stopped first, then the alarm is cancelled through
     * an equal PendingIntent, and only then is the socket disconnected. If the session URLs are
     * null, the exception is thrown after the service and alarm are already stopped.
     */
    fun stopChatService() {
        try {
            context!!.stopService(Intent(context, ChatService::class.java))
            val msgIntent = Intent(context, ChatService::class.java)
            msgIntent.data = Uri.parse("SERVICE_CHAT_1001")
            val pendingIntent = PendingIntent.getService(context, 0, msgIntent, 0)
            val alarmManager = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            val socket = AppController.getInstance().getSocket(AppSession.getInstance(context!!).urls!!.chatUrl)
            if (socket != null) {
                socket.disconnect()
                Log.i(this.javaClass.name, "Socket disconnected !!! @@@ ### $$$ %%% ^^^ &&& ***")
            }
            Log.i(this.javaClass.name, "stopChatService !!! @@@ ### $$$ %%% ^^^ &&& ***")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Input must use the pattern "yyyy-MM-dd HH:mm:ss" with English symbols. The output pattern
     * defaults to "MM/dd/yyyy" and is formatted in the device's default locale.
     */
    fun getFormatDate(date: String, format: String = "MM/dd/yyyy"): String {
        val serverFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val serverDate = DateUtilsApp.getDateFromString(serverFormat, date)

        return SimpleDateFormat(format).format(serverDate)
    }

    /**
     * Same parsing as getFormatDate. The output uses the 12-hour clock with an AM/PM marker,
     * separated from the date by " | ".
     */
    fun getFormatDateTime(date: String): String {
        val serverFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val serverDate = DateUtilsApp.getDateFromString(serverFormat, date)

        return SimpleDateFormat("MM/dd/yyyy | hh:mm a").format(serverDate)
    }

    /**
     * The default time is recomputed on each call as five seconds from now. Reusing the same
     * request code, data URI and FLAG_UPDATE_CURRENT yields an equal PendingIntent, so a new call
     * replaces any pending alarm instead of adding one. On M and later the alarm is also allowed
     * to fire in idle mode.
     */
    fun startUpdateLocationService(time: Long = Calendar.getInstance().timeInMillis + 5000) {
        try {
            Log.i("UtilK", "cakjdbs f=startUpdateLatLngService")
            val msgIntent = Intent(context, MyReciever::class.java)
            msgIntent.data = Uri.parse("LAT_LON_S1001")
            val pendingIntent = PendingIntent.getBroadcast(context, BaseInterface.UPDATE_LOCATION_REQUEST_CODE, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            }
            Log.i("UtilK", "=====startUpdateLatLngService")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the exact PendingIntent used by startUpdateLocationService (same receiver, data URI
     * and request code) so that AlarmManager.cancel matches the scheduled alarm. A null context
     * makes the cast throw, and the exception is caught.
     */
    fun stopUpdateLocationService() {
        try {
            val msgIntent = Intent(context, MyReciever::class.java)
            msgIntent.data = Uri.parse("LAT_LON_S1001")
            val pendingIntent = PendingIntent.getBroadcast(context, BaseInterface.UPDATE_LOCATION_REQUEST_CODE, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            Log.i("UtilK", "=====stopUpdateLatLngService")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
