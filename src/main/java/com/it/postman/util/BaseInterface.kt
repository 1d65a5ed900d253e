/*
 * Holds the app's shared constants in one companion object: menu positions, result and error
 * codes, user-facing error text, role names, request key names, status values and their display
 * labels, file folders, endpoint paths and Android request codes. None of it runs logic. Callers
 * read each value by name, and almost all entries are const, so each use is copied into the
 * calling code at compile time. Several names share one string or number, so code that compares
 * against the value cannot tell which name it came from. The four var entries are the only mutable
 * shared state.
 */
package com.it.postman.util

/**
 * The interface declares no abstract members. Every value lives in its companion, so code reads
 * them as BaseInterface.NAME or through an import, and no implementing class is needed.
 */
interface BaseInterface {

    /**
     * A const val must be a primitive or a String known at compile time, and its value is inlined
     * into each caller. Changing one therefore only takes effect in code that is recompiled
     * against the new value.
     */
    companion object {

        /**
         * The menu values run without gaps from 0 to 14, so they can double as positions in a
         * 15-entry list. Inserting an entry in the middle means renumbering every entry after it,
         * and a when over them relies on each number staying unique.
         */
        const val MENU_POST_HEADER = 0
        const val MENU_POST_ITINERARY = 1
        const val MENU_VIEW_REQUEST = 2
        const val MENU_MY_TRIPS = 3
        const val MENU_SEND_A_NEW_PACKAGE = 4
        const val MENU_TRACK_PACKAGE = 5
        const val MENU_ACCOUNT_BALANCE = 6
        const val MENU_TOTAL_EARNINGS = 7
        const val MENU_CHAT = 8
        const val MENU_NOTIFICATION = 9
        const val MENU_SHARE = 10
        const val MENU_LOGOUT = 11
        const val MENU_SUPPORT = 12
        const val MENU_ABOUT_US = 13
        const val MENU_OPEN_REQUEST = 14

        const val HIDE_ERROR = -1
        const val SHOW_ERROR = -1

        const val SUCCESS_0 = 400 // success value
        const val SUCCESS_200 = 200 // success value
        /**
         * The internal codes 2, 3, 4 and 5 all lie below every HTTP-style value here (200 to 500).
         * One Int field can therefore carry either kind, and a check for 2 or 3 never matches an
         * HTTP status.
         */
        const val SUCCESS_2 = 2 // success value
        const val SUCCESS_400 = 400 // success value
        const val SUCCESS_204 = 204 // success value
        const val SUCCESS_409 = 409 // success value

        /**
         * OFFLINE_MSG is upper case while NT_OFFLINE_CHAT is "offline_msg". Kotlin String equality
         * is case-sensitive, so the two values never compare equal.
         */
        const val OFFLINE_MSG = "OFFLINE_MSG"

        const val SERVER_ERROR = 404 // network error
        const val SERVER_ERROR_500 = 500 // network error

        const val NETWORK_ERROR = 3 // network error
        const val USER_INFO_MISSING = 4 // user info error
        const val BASE_URL_MISSING = 5 // baseUrl error


        /**
         * These messages are fixed English strings in code rather than Android string resources,
         * so they do not follow the device language.
         */
        const val EXCEPTION =
            "Whoops! Something is happen unexpectedly. Exception in data processing."
        const val PARSING_ERROR =
            "Whoops! Something is happen unexpectedly. Exception in data parsing."
        const val UNEXPECTED_ERROR = "Whoops! Something is happen unexpectedly. Please try again."
        const val UNEXPECTED_RESPONSE =
            "Whoops! Something is happen unexpectedly. Response is not in proper format."
        const val SUCCESS_UNKNOWN = "Whoops! Unknown success value"

        /**
         * Role and platform names are plain lowercase strings, and matching is exact: CUSTOMER
         * "customer" does not equal "Customer".
         */
        const val ANDROID = "android"
        const val CUSTOMER = "customer"
        const val COURIER = "courier"
        const val DRIVER = "driver"
        const val CONDUCTOR = "conductor"
        const val PASSENGER = "passenger"


        //Message Type
        const val NEW_MESSAGE = "new_message"
        /**
         * TYPING and STOP_TYPING sit beside NEW_MESSAGE as message type values. All three strings
         * are distinct, so a when over them picks at most one branch.
         */
        const val TYPING = "typing"
        const val STOP_TYPING = "stop_typing"

        //Notification type
        const val NT_PACKAGE = "package"
        /**
         * NT_PACKAGE and NT_REQUEST hold the same strings as PACKAGE and REQUEST further down. A
         * comparison made with either name gives the same result.
         */
        const val NT_TRIP = "trip"
        const val NT_REQUEST = "request"
        const val NT_ADMIN = "admin"
        const val NT_OFFLINE_CHAT = "offline_msg"
        const val NT_LOGOUT = "logout"

        // Request parameter keys
        const val PN_EMAIL = "email"
        /**
         * Each PN_ value is the literal key placed in a request. The string, not the constant
         * name, is what gets sent, and key matching is case-sensitive.
         */
        const val PN_FIRST_NAME = "first_name"
        const val PN_LAST_NAME = "last_name"
        const val PN_PHONE = "phone"
        const val PN_COUNTRY_CODE = "country_code"

        const val PN_UUID = "uuid"
        const val PN_APP_TYPE = "app_type"
        const val PN_COMMENT = "comment"
        const val PN_STATUS = "status"
        const val PN_REVIEW = "review"
        const val PN_DELIVERED_NOTE = "delivered_note"
        const val PN_PACKAGE_ID = "package_id"
        const val PN_TYPE ="type"
        const val PN_PASSWORD = "password"
        const val PN_CONFIRM_PASSWORD = "confirm_password"
        const val PN_MOBILE = "mobile_number"
        const val PN_ESTIMATE_SENDING_COST = "estimate_sending_cost"
        const val PN_EFFICIENCY = "efficiency"
        const val PN_RESPONSIVENESS = "responsiveness"
        const val PN_QUALITY = "quality"
        const val PN_PROFESSIONALISM = "professionalism"
        const val PN_APP_VERSION = "app_version"
        const val PN_DEVICE_INFO = "device_info"
        const val PN_SOCIAL_LINK = "social_link"
        const val PN_BLOCK_USER_ID = "block_user_id"
        const val PN_SOCIAL_KEY = "social_key"
        const val PN_SOCIAL_TYPE = "social_type"
        const val PN_USER_TYPE = "user_type"
        const val PN_NOTIFICATION_KEY = "notification_key"
        const val PN_OLD_PASSWORD = "old_password"
        const val PN_NEW_PASSWORD = "new_password"
        const val PN_FLIGHT_NUMBER = "flight_number"
        const val PN_TIP_AMOUNT = "tip_amount"
        const val PN_AUTHORIZATION_CODE = "authorization_code"
        const val PN_POSTMAN_ID = "postman_id"
        const val PN_TRAVEL_BY = "travel_by"
        const val PN_TRANSPORT_COMPANY = "transport_company"
        const val PN_AIRLINE_NAME = "airline_name"

        // Departure parameter keys
        const val PN_DEPARTURE_TIME = "departure_time"
        const val PN_DEPARTURE_STREET_NO = "departure_street_number"
        const val PN_DEPARTURE_LOCATION = "departure_location"
        const val PN_DEPARTURE_CITY_ID = "departure_city_id"
        const val PN_DEPARTURE_CITY = "departure_city"
        const val PN_DEPARTURE_COUNTRY_ID = "departure_country_id"
        const val PN_DEPARTURE_COUNTRY = "departure_country"
        const val PN_DEPARTURE_STATE_ID = "departure_state_id"
        const val PN_DEPARTURE_STATE = "departure_state"
        /**
         * The airport keys are "departing_airport" and "arrived_airport". They do not follow the
         * departure_ and arrival_ prefix pattern of their neighbours, so they cannot be built by
         * joining a prefix to a field name.
         */
        const val PN_DEPARTURE_AIRPORT = "departing_airport"
        const val PN_DEPARTURE_DATE = "departure_date"
        const val PN_DEPARTURE_TERMINAL = "departure_terminal"
        /**
         * Latitude and longitude travel as two separate keys, so a location needs both entries set
         * to be complete.
         */
        const val PN_DEPARTURE_LOCATION_LAT = "departure_location_lat"
        const val PN_DEPARTURE_LOCATION_LONG = "departure_location_long"

        // Arrival parameter keys
        const val PN_ARRIVAL_TIME = "arrival_time"
        const val PN_ARRIVAL_STREET_NO = "arrival_street_number"
        const val PN_ARRIVAL_LOCATION = "arrival_location"
        const val PN_ARRIVAL_CITY_ID = "arrival_city_id"
        const val PN_ARRIVAL_CITY = "arrival_city"
        const val PN_ARRIVAL_COUNTRY_ID = "arrival_country_id"
        const val PN_ARRIVAL_COUNTRY = "arrival_country"
        const val PN_ARRIVAL_STATE_ID = "arrival_state_id"
        const val PN_ARRIVAL_STATE = "arrival_state"
        const val PN_ARRIVAL_AIRPORT = "arrived_airport"
        const val PN_ARRIVAL_DATE = "arrival_date"
        const val PN_ARRIVAL_LOCATION_LAT = "arrival_location_lat"
        const val PN_ARRIVAL_LOCATION_LONG = "arrival_location_long"
        /**
         * This key sits in the arrival group but carries no arrival_ prefix.
         */
        const val PN_PERSON_INTERNATIONAL_AIRPORT = "person_international_airport"

        // Business parameter keys
        const val PN_BUSINESS_NAME = "business_name"
        const val PN_BUSINESS_TYPE = "business_type"
        const val PN_BUSINESS_PHONE = "business_phone_number"
        const val PN_BANK_NAME = "bank_name"
        const val PN_ROUTING = "routing_number"
        const val PN_ACCOUNT_NO = "account_number"
        /**
         * The key keeps its upper-case letters, "BVN_number". Together with PN_COMPANY_NAME it is
         * one of the only two request keys here not written in lowercase snake case, so the exact
         * letters must be kept.
         */
        const val PN_BVN_NUMBER = "BVN_number"
        const val PN_SSN = "ssn_number"
        const val PN_VERIFY_ID = "verify_id"
        const val PN_BUSINESS_STREET_NO = "business_street_number"
        const val PN_BUSINESS_LAT = "business_lat"
        const val PN_BUSINESS_LONG = "business_long"
        const val PN_BUSINESS_CITY = "business_city"
        const val PN_BUSINESS_CITY_ID = "business_city_id"
        const val PN_BUSINESS_STATE_ID = "business_state_id"
        const val PN_BUSINESS_STATE = "business_state"
        const val PN_BUSINESS_COUNTRY_ID = "business_country_id"
        const val PN_BUSINESS_COUNTRY = "business_country"
        const val PN_BUSINESS_ABOUT = "about_business"
        /**
         * The key sent for PN_BUSINESS_LOCATION is "business_near_place", not "business_location".
         */
        const val PN_BUSINESS_LOCATION = "business_near_place"

        // Bus Park parameter keys
        const val PN_BUS_PARK_ADDRESS = "bus_park_address"
        const val PN_BUS_PARK_STREET_NO = "bus_park_street_number"
        const val PN_BUS_PARK_CITY_ID = "bus_park_city_id"
        const val PN_BUS_PARK_CITY = "bus_park_city"
        const val PN_BUS_PARK_STATE_ID = "bus_park_state_id"
        const val PN_BUS_PARK_STATE = "bus_park_state"
        const val PN_BUS_PARK_COUNTRY_ID = "bus_park_country_id"
        const val PN_BUS_PARK_COUNTRY = "bus_park_country"
        const val PN_BUS_PARK_ADDRESS_LAT = "bus_park_address_lat"
        const val PN_BUS_PARK_ADDRESS_LONG = "bus_park_address_long"
        const val PN_LICENSE_PLATE_NO = "license_plate_number"
        const val PN_VEHICLE_TYPE = "vehicle_type"

        // Sender & Reciever Address where to pickup
        const val PN_SENDER_NAME = "sender_name"
        const val PN_SENDER_PHONE = "sender_phone"
        const val PN_SENDER_STREET_NO = "sender_street_number"
        const val PN_SENDER_LOCATION = "sender_location"
        const val PN_SENDER_CITY_ID = "sender_city_id"
        const val PN_SENDER_CITY = "sender_city"
        const val PN_SENDER_COUNTRY_ID = "sender_country_id"
        const val PN_SENDER_COUNTRY = "sender_country"
        const val PN_SENDER_STATE_ID = "sender_state_id"
        const val PN_SENDER_STATE = "sender_state"
        const val PN_SENDER_LOCATION_LAT = "sender_location_lat"
        const val PN_SENDER_LOCATION_LONG = "sender_location_long"

        /**
         * The receiver keys mirror the twelve sender keys one for one, with "sender_" swapped for
         * "receiver_". A change to one side usually needs the same change on the other.
         */
        const val PN_RECEIVER_NAME = "receiver_name"
        const val PN_RECEIVER_PHONE = "receiver_phone"
        const val PN_RECEIVER_STREET_NO = "receiver_street_number"
        const val PN_RECEIVER_LOCATION = "receiver_location"
        const val PN_RECEIVER_CITY_ID = "receiver_city_id"
        const val PN_RECEIVER_CITY = "receiver_city"
        const val PN_RECEIVER_COUNTRY_ID = "receiver_country_id"
        const val PN_RECEIVER_COUNTRY = "receiver_country"
        const val PN_RECEIVER_STATE_ID = "receiver_state_id"
        const val PN_RECEIVER_STATE = "receiver_state"
        const val PN_RECEIVER_LOCATION_LAT = "receiver_location_lat"
        const val PN_RECEIVER_LOCATION_LONG = "receiver_location_long"

        // Other parameter keys
        const val PN_ATTACHMENT = "attachment"
        const val PN_DEPARTURE_LOCATION_TYPE = "departure_location_type"
        const val PN_DEPARTURE_PICKUP_STATUS = "departure_pickup_status"

        const val PN_DELIVERY_NOTE = "delivery_note"
        const val PN_PACKAGE_TYPE = "package_type"
        /**
         * The key text differs from the constant name. The key, letter for letter, is what gets
         * sent.
         */
        const val PN_PAYMENT_GATEWAY = "payment_getway_type"
        const val PN_WEIGHT = "weight"
        const val PN_SIZE_DIMENSION = "size_dimensions"
        const val PN_ITINERARY_ID = "itinerary_id"
        const val PN_INSURANCE = "insurance"
        const val PN_CURRENCY = "currency"

        const val PN_ARRIVAL_LOCATION_TYPE = "arrival_location_type"
        const val PN_ARRIVAL_TERMINAL = "arrival_terminal"
        /**
         * The departure counterpart sends "departure_pickup_status", but this one sends
         * "arrival_deliver_status". The two keys therefore differ in more than their prefix.
         */
        const val PN_ARRIVAL_PICKUP_STATUS = "arrival_deliver_status"

        const val PN_IMAGE = "image"
        const val PN_PROFILE_IMAGE = "profile_image"

        const val PN_MOBILE_VERIFICATION_CODE = "mobile_verification_code"

        const val PN_COUNTRY_ID = "country_id"
        const val PN_CITY_ID = "city_id"
        const val PN_STREET_NO = "street_no"
        const val PN_AMOUNT = "amount"
        const val PN_REFERENCE_ID = "reference_id"
        const val PN_JSON_DATA = "json_data"
        /**
         * "json_data" and "json_data1" are separate keys, so both can be present in one request
         * without replacing each other.
         */
        const val PN_JSON_DATA1 = "json_data1"
        const val PN_TO_ID = "to_id"
        const val PN_ITEM_NAME = "item_name"
        const val PN_ITEM_DESCRIPTION = "item_description"
        const val PN_ITEM_PHOTO = "item_photo"
        const val PN_ITEM_VALUE = "item_value"
        const val PN_STATE_ID = "state_id"
        /**
         * The key is camel case, "companyName", unlike the snake case of the other keys. A
         * server-side match on "company_name" would not find it.
         */
        const val PN_COMPANY_NAME = "companyName"
        const val PN_COUNTRY = "country"
        /**
         * The card number, CVV, month and year go as four separate keys rather than one combined
         * field.
         */
        const val PN_CARD_NUMBER = "card_number"
        const val PN_CVV = "cvv"
        const val PN_MONTH = "month"
        const val PN_YEAR = "year"
        const val PN_CARD_ID = "card_id"
        const val PN_NAME = "name"
        const val PN_STATE = "state"
        const val PN_CITY = "city"
        const val PN_LOCATION = "location"
        const val PN_POSTAL_CODE = "postal_code"
        const val PN_ABOUT = "about"
        const val PN_SEARCH_TEXT = "search"
        const val PN_TICKET = "ticket"
        const val PN_LIMIT = "limit"
        /**
         * PN_IMAGE_NAME and PN_IMAGE both hold "image". Putting both into one map keeps a single
         * entry, the value written last.
         */
        const val PN_IMAGE_NAME = "image"
        const val PN_TOKEN = "token"
        const val PN_APT_FLOOR = "apt_floor"
        const val PN_MESSAGE = "message"
        const val PN_TITLE = "title"
        const val PN_REASON = "reason"
        const val PN_FEEDBACK = "feedback"
        const val PN_ADDRESS = "address"
        const val PN_ADDRESS_LINE_1 = "address_line_1"
        const val PN_ADDRESS_LINE_2 = "address_line_2"
        const val PN_BUS_USER_TYPE = "bus_user_type"
        const val PN_NONCE_TOKEN = "nonce_token"
        const val PN_OFFSET = "offset"
        const val PN_LATITUDE = "latitude"
        const val PN_LONGITUDE = "longitude"
        const val PN_DURATION = "duration"
        const val PN_TOPIC = "topic"
        const val PN_TRACK_LAT = "track_lat"
        const val PN_TRACK_LONG = "track_long"
        const val PN_DEVICE_KEY = "device_key"
        const val PN_DOB = "date_of_birth"
        const val PN_DEPARTURE_DATE_TIME = "departure_date_time"
        const val PN_ARRIVAL_DATE_TIME = "arrival_date_time"
        const val PN_NOTIFICATION_ID = "notification_id"
        /**
         * PN_NOTIFICATION_TYPE shares the key "type" with PN_TYPE. As with the image keys, a map
         * built from both ends up with one "type" entry.
         */
        const val PN_NOTIFICATION_TYPE = "type"
        const val PN_NOTIFICATION_STATUS = "notification_status"
        const val PN_TRIP_ID = "trip_id"
        const val PN_OVERALL = "overall"
        const val PN_DEVICE_TYPE = "device_type"
        const val PN_VEHICLE_IDENTIFICATION = "vehicle_identification"

        /**
         * These vehicle values are compared as exact lowercase strings. VEHICLE_AIRPLANE is
         * "aeroplane", so a check against "airplane" fails.
         */
        const val VEHICLE_CAR = "car"
        const val VEHICLE_MOTORCYCLE = "motorcycle"
        const val VEHICLE_KEKE = "keke"
        const val VEHICLE_BUS = "bus"
        const val VEHICLE_TRUCK = "truck"
        const val VEHICLE_VAN = "van"
        const val VEHICLE_AIRPLANE = "aeroplane"

        // Package status/notification status
        const val STATUS_ACCEPTED = "accepted"
        const val STATUS_CANCELED = "canceled"
        const val STATUS_COMPLETED = "completed"
        const val STATUS_WAITING_FOR_REVIEW = "waiting_for_review"
        const val STATUS_TO_PICKUP = "to_pickup"
        const val STATUS_PICKED_UP = "picked_up"
        const val STATUS_ON_DELIVERY = "on_delivery"
        const val STATUS_DELIVERED = "delivered"
        const val STATUS_POSTED = "posted"
        const val STATUS_WAITING_PAYMENT = "waiting_for_payment"
        const val STATUS_DRAFT = "draft"
        const val STATUS_ON_TRIP = "on_trip"
        const val STATUS_REJECTED = "rejected"

        //        Notification data
        const val NOTIFICATION_DATA = "notification_data"
        /**
         * NOTIFICATION_TYPE_CHAT is "chat", which none of the NT_ values above equals, so a chat
         * type is told apart from them by value alone.
         */
        const val NOTIFICATION_TYPE_CHAT = "chat"
        const val FROM_ID = "from_id"
        /**
         * MAX_DATE and MIN_DATE are key names, not dates; their values are just the strings
         * "max_date" and "min_date".
         */
        const val MAX_DATE = "max_date"
        const val MIN_DATE = "min_date"
        const val MESSAGE_TYPE = "message_type"
        const val DATA_UPDATE = "data_detail_update"
        const val DEEP_LINKING = "deep_linking"
        const val IS_FROM_NAV = "isFromNav"

        // SharePrefrence Constant
        const val SECONDARY = "secondary"
        /**
         * PRIMARY and SECONDARY are plain distinct strings, so code choosing between them compares
         * their text.
         */
        const val PRIMARY = "primary"

        /**
         * Each folder starts with a slash and has no trailing slash. Appending one to a base path
         * without a trailing slash gives one separator: "/storage" + "/Postman/Camera" is
         * "/storage/Postman/Camera". A file name added after it needs its own slash.
         */
        const val FILE_DIRECTORY = "/Postman/Camera"
        const val IMAGE_DIRECTORY_COMPRESS = "/Postman/Compress"
        const val IMAGE_DIRECTORY_CROP = "/Postman/Crop"
        const val IMAGE_DIRECTORY_RECEIVE = "/Postman/Receive"
        /**
         * This folder ends in lowercase "send", unlike its capitalised siblings. On a
         * case-sensitive file system "/Postman/send" and "/Postman/Send" are different folders.
         */
        const val IMAGE_DIRECTORY_SEND = "/Postman/send"


        // Webservice URL
        const val WS_BASE_URL = "https://api.courier-service.example/baseurl"
        const val WS_CHAT_URL = "https://chat.courier-service.example/"

        const val WS_ALL_ADDRESS = "all-address"

        const val WS_BLOCK_USER = "block_user"
        const val WS_UNBLOCK_USER = "unblock_user"
        const val WS_ADD_SOCIAL_PROFILE = "add-social-profile"
        const val WS_PAGE = "page"

        const val WS_FAQ = "faq"
        const val WS_TRIP_STATUS = "trip-status"
        const val WS_PACKAGE_STATUS = "package-status"
        const val WS_PACKAGE_LIST = "package-list"
        const val WS_ADD_RATING = "add-rating"
        const val WS_REVIEWS_BY_YOU = "review-by-you"
        /**
         * USER and NOTIFICATION sit among the endpoint paths without the WS_ prefix, so a search
         * on that prefix misses them.
         */
        const val USER = "user"
        const val WS_REVIEWS_ABOUT_YOU = "ratings-review"
        const val WS_NEARBY_POSTMAN = "nearby-postman"
        const val WS_NEARBY_TRIP = "nearby-trip"
        const val WS_POSTMAN_DETAIL = "postman-detail"
        const val WS_TRACK_LAT_LONG = "track-lat-long"
        const val WS_SEND_OTP = "send-otp"
        const val WS_CHAT_HISTORY = "chat-history"
        /**
         * Of the paths here, only this one starts with a slash. Appended as text to another path
         * it forms a sub-path: WS_CHAT_HISTORY plus this gives "chat-history/delete-chat".
         */
        const val WS_CHAT_HISTORY_DELETE = "/delete-chat"
        const val WS_REQUEST_LIST = "requests-list"
        const val WS_OPEN_REQUEST_LIST = "open-requests-list"
        const val WS_TRIP_DETAIL = "trip-detail"
        /**
         * WS_CHAT_LIST and WS_CHAT_USER_LIST hold the same string, "user-chat-list", so both names
         * reach the same path.
         */
        const val WS_CHAT_LIST = "user-chat-list"
        const val WS_CHAT_USER_LIST = "user-chat-list"
        const val WS_NOTIFICATION_LIST = "notification-list"
        const val WS_DELETE_NOTIFICATION = "delete-notification"
        const val NOTIFICATION = "notification"
        const val WS_ADD_BANKINFO = "add-bankInfo"
        const val WS_BANK_INFO = "bank-info"
        const val WS_STATICS = "statistics"
        const val WS_TRIP_LIST = "trip-list"
        const val WS_BANKLIST = "paystack-bankList"
        const val WS_ADD_ITINERARY = "add-itinerary"
        const val WS_UPDATE_ITINERARY = "add-itinerary"
        const val WS_LOGIN = "login"
        const val WS_REGISTRATION = "registration"
        const val WS_REGISTRATION_TEMP = "registration-temp"
        const val WS_FORGOT_PASSWORD = "forgot-password"
        const val WS_NEW_PASSWORD = "new-password"
        const val WS_EDIT_PROFILE = "edit-profile"
        const val WS_SOCIAL_LOGIN = "login-social"
        /**
         * Android hands a request code back unchanged in the permission or activity-result
         * callback. Each code must therefore be unique among those one screen handles, and the
         * codes 1000 to 1008 here are all distinct.
         */
        const val ACCESS_NETWORK_STATE = 1005
        const val CAMERA_PERMISSION = 1007
        const val PHONE_STATE = 1006

        const val READ_EXTERNAL_STORAGE = 1002
        const val WRITE_EXTERNAL_STORAGE = 1003
        const val REQUEST_PERMISSION_SETTING = 1000
        const val REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS = 9095

        /**
         * These four are var, not const. Their values are not inlined, and an assignment anywhere
         * changes what every reader sees for the rest of the process. ONLINE and CONLINE start
         * equal, as do OFFLINE and COFFLINE.
         */
        var ONLINE = "online"
        var OFFLINE = "offline"

        var CONLINE = "online"
        var COFFLINE = "offline"
        const val LOCATION_PERMISSION = 1008
        const val PHONE_CALLS = 1004
        const val FACEBOOK = "facebook"
        const val LINKED_IN = "linked_in"
        /**
         * GALLERY, CAMERA, CROP, PDF and DOC use 111 to 115. These are distinct from each other
         * and from the 1000-range permission codes, so one result handler can tell them apart.
         */
        const val GALLERY = 111
        const val CAMERA = 112
        const val CROP = 113
        const val PDF = 114
        const val DOC = 115
        /**
         * This code, 11001, and the address code 9095 both fit in 16 bits (0 to 65535), the range
         * androidx fragments accept for request codes.
         */
        const val UPDATE_LOCATION_REQUEST_CODE = 11001

        /**
         * VERIFY_ID holds the same string as PN_VERIFY_ID, "verify_id".
         */
        const val VERIFY_ID = "verify_id"
        const val PASSPORT = "passport"

        /**
         * REQUEST_COMPLETED equals STATUS_COMPLETED ("completed"), so one value satisfies a check
         * against either name.
         */
        const val REQUEST_COMPLETED = "completed"
        const val TERM_CONDITION = "terms_condition"

        /**
         * These are plain lowercase type names. PACKAGE and REQUEST equal NT_PACKAGE and
         * NT_REQUEST, and SUPPORT equals WS_SUPPORT.
         */
        const val PACKAGE = "package"
        const val TRACK_PACKAGE = "track_package"
        const val REQUEST = "request"
        const val BLOCK = "block"
        const val SUPPORT = "support"
        const val CARD = "card"
        const val BUS_PARK = "bus_park"

        //SOCIAL TYPE
        const val OTHER = "other"

        /**
         * ABOUT_APP, WS_ABOUT_APP and PN_ABOUT all hold "about".
         */
        const val ABOUT_APP = "about"
        const val ARRIVAL = "arrival"
        const val DEPARTURE = "departure"

        /**
         * REQUEST_NEW and REQUEST_PROGRESS are separate values from the STATUS_ strings and match
         * none of them.
         */
        const val REQUEST_NEW = "new"
        const val REQUEST_PROGRESS = "in_progress"

        const val PN_FROM = "from"
        const val PRIVACY_POLICY = "privacy_policy"

        const val WS_SUPPORT = "support"

        const val WS_UPDATE_TRACK_LAT_LONG = "update-trackLatLong"

        const val WS_PACKAGE_DETAILS = "package-details"
        const val WS_ADD_PACKAGE = "add-package"
        /**
         * These two paths contain inner slashes, so each spans more than one path segment, e.g.
         * "customer/change-request-status".
         */
        const val WS_CHANGE_REQUEST_STATUS = "customer/change-request-status"
        const val WS_SHIPPING_COST = "shipping-cost"
        /**
         * The card and payment paths are split by gateway, with Stripe, Paystack and Braintree
         * each having their own names. A call has to use the path that belongs to the gateway in
         * use.
         */
        const val WS_CARD_LIST_STRIPE = "card-list"
        const val WS_PAYSTACK_CARD_LIST = "paystack/user/card-list"
        const val WS_ADD_CARD_STRIPE = "add-card"
        const val WS_DELETE_CARD_STRIPE = "delete-card"
        const val WS_STRIPE_PAYMENT = "stripe-payment"
        const val WS_BRAINTREE_USER_TOKEN = "braintree-user-token"
        const val WS_VERIFY_PAYSTACK_PAYMENT = "verify-paystack-payment"
        const val WS_PAYSTACK_AUTH_CHARGE = "paystack-auth-charge"
        const val WS_BRAINTREE_PAYMENT = "braintree-payment"
        const val WS_ABOUT_APP = "about"
        const val WS_CHANGE_PASSWORD = "change-password"
        const val WS_SEND_PAYMENT_REQUEST = "send-payment-request"
        const val WS_UPDATE_PACKAGE = "update-package"
        const val WS_UPDATE_PACKAGE_STATUS = "update-package-status"
        const val WS_UPDATE_TRIP_STATUS = "update-trip-status"
        const val WS_UPLOAD_IMAGE = "multi-part-upload-file"
        /**
         * WS_SEND_FEED_BACK holds the same string as PN_FEEDBACK, "feedback", though one is a path
         * and the other a key.
         */
        const val WS_SEND_FEED_BACK = "feedback"

        //Itinerary Status
        const val STATUS_CONSTANT_POSTED = "Upcoming"
        const val STATUS_CONSTANT_ON_TRIP = "On Trip"
        const val STATUS_CONSTANT_TO_PICKUP = "Arrange Pickup"
        const val STATUS_CONSTANT_PICKED_UP = "Picked Up"
        const val STATUS_CONSTANT_ON_DELIVERY = "On Delivery"
        const val STATUS_CONSTANT_DELIVERED = "Delivered"
        const val STATUS_CONSTANT_WAITING_FOR_REVIEW = "Waiting For Review"
        const val STATUS_CONSTANT_COMPLETED = "Completed"
        const val STATUS_CONSTANT_CANCELED = "Canceled"
        const val STATUS_CONSTANT_REJECTED = "Rejected"
        const val STATUS_CONSTANT_ACCEPTED = "Accepted"

        const val PN_ID = "id"

        /**
         * NIGERIA is lowercase, so an exact match against a capitalised country name such as
         * "Nigeria" fails.
         */
        const val NIGERIA = "nigeria"

    }
}
