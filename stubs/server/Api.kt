// Stand-in for the app's REST server: every endpoint working on in-memory data
// (accounts, packages, trips, ratings, notifications, bank info, cards, chat store).
package com.it.postman.stubserver

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

typealias Obj = MutableMap<String, Any?>

class Bad(msg: String, val status: Int = 400) : Exception(msg)

fun bad(msg: String, status: Int = 400): Nothing = throw Bad(msg, status)

class Api(private val srv: StubServer, val data: Map<String, Any?>) {
    val users = LinkedHashMap<String, Obj>()
    private val pending = LinkedHashMap<String, Obj>()      // e-mail -> registration-temp user
    private val tokens = HashMap<String, String>()          // token -> user id
    private val packages = LinkedHashMap<String, Obj>()
    private val trips = LinkedHashMap<String, Obj>()
    private val ratings = ArrayList<Obj>()
    private val notifications = ArrayList<Obj>()
    private val banks = HashMap<String, Obj>()              // user id -> bank info
    private val cards = ArrayList<Obj>()                    // "_owner", "_kind" (stripe/paystack)
    private val messages = ArrayList<Obj>()
    private val blocks = LinkedHashSet<Pair<String, String>>() // blocker -> blocked
    private var seq = 0

    companion object {
        private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun now(): String = synchronized(fmt) { fmt.format(Date()) }
        fun ago(days: Int): String = synchronized(fmt) { fmt.format(Date(System.currentTimeMillis() - days * 86_400_000L)) }

        val USER_KEYS = ("id user_id token email mobile_number country_code first_name last_name image user_type city state " +
            "location country stateId countryId city_id about apt_floor postal_code verify_id_status facebook_id linkedIn_id " +
            "verify_id passport status social_key companyName bus_user_type bank_id member_id BVN_number notification_status " +
            "latitude longitude device_key notification_key mobile_verification_code currency").split(" ")
        val ORDER_KEYS = ("package_type image weight size_in_cm item_value item_name item_description insurance currency " +
            "departure_country departure_country_id departure_state departure_state_id departure_city departure_city_id " +
            "departure_location_type departure_location departure_street_number departure_location_lat departure_location_long " +
            "departure_date_time departure_time arrival_country arrival_country_id arrival_state arrival_state_id arrival_city " +
            "arrival_city_id arrival_location arrival_street_number arrival_location_lat arrival_location_long arrival_date_time " +
            "arrival_time estimate_sending_cost sender_name sender_phone sender_country sender_country_id sender_state " +
            "sender_state_id sender_city sender_city_id sender_street_number sender_location sender_location_lat " +
            "sender_location_long receiver_name receiver_phone receiver_country receiver_countryId receiver_state " +
            "receiver_state_id receiver_city receiver_city_id receiver_street_number receiver_location receiver_location_lat " +
            "receiver_location_long delivery_note postman_id user_id itinerary_id status accept_date to_pickup_date " +
            "picked_up_date on_delivery_date delivered_date created_at is_payment reference_id").split(" ")
        val TRIP_KEYS = ("user_id status vehicle_type vehicle_identification transport_company departure_pickup_status " +
            "departure_location_type departure_location departure_street_number departure_location_lat departure_location_long " +
            "departure_date_time departure_time departure_country departure_country_id departure_state departure_state_id " +
            "departure_city departure_city_id can_pickup can_deliver arrival_deliver_status arrival_location_type arrival_location " +
            "arrival_street_number arrival_location_lat arrival_location_long arrival_date_time arrival_time arrival_country " +
            "arrival_country_id arrival_state arrival_state_id arrival_city arrival_city_id update_at created_at deleted_at " +
            "bus_park_address bus_park_street_number bus_park_address_lat bus_park_address_long bus_park_country " +
            "bus_park_country_id bus_park_state bus_park_state_id bus_park_city bus_park_city_id license_plate_number " +
            "bus_user_type airline_name flight_number ticket departure_terminal departing_airport arrival_terminal arrived_airport").split(" ")
        val BANK_KEYS = ("bank_id payment_getway_type bank_name first_name last_name email mobile_number date_of_birth " +
            "account_number ssn_number routing_number country state city country_id BVN_number passport state_id city_id " +
            "postal_code address_line_1 address_line_2 braintree_customer_id braintree_bank_id status bank_status created_at " +
            "updated_at deleted_at").split(" ")
        val CARD_KEYS = "id authorization_code bin last4 exp_month exp_year channel card_type bank country_code brand signature".split(" ")

        val PKG_TABS = listOf(
            Triple("Active", "active", setOf("posted", "accepted", "to_pickup", "picked_up", "on_delivery")),
            Triple("Completed", "completed", setOf("delivered", "waiting_for_review", "completed")),
            Triple("Canceled", "canceled", setOf("canceled", "rejected")))
        val TRIP_TABS = listOf(
            Triple("Active", "active", setOf("posted", "on_trip")),
            Triple("Completed", "completed", setOf("completed")),
            Triple("Canceled", "canceled", setOf("canceled")))
        val IN_TRANSIT = setOf("accepted", "to_pickup", "picked_up", "on_delivery")
        /** courier status -> status it must follow, and the date key it stamps */
        val COURIER_STEPS = mapOf("accepted" to "posted", "rejected" to "posted", "to_pickup" to "accepted",
            "picked_up" to "to_pickup", "on_delivery" to "picked_up", "delivered" to "on_delivery")
        val STEP_DATE = mapOf("accepted" to "accept_date", "to_pickup" to "to_pickup_date", "picked_up" to "picked_up_date",
            "on_delivery" to "on_delivery_date", "delivered" to "delivered_date")
        val STATUS_TEXT = mapOf("accepted" to "Package accepted", "rejected" to "Package rejected",
            "to_pickup" to "Courier is on the way to pick up the package", "picked_up" to "Package picked up",
            "on_delivery" to "Package is out for delivery", "delivered" to "Package delivered", "canceled" to "Package canceled")
        const val RADIUS_KM = 50.0
    }

    private fun nextId() = (++seq).toString()
    private fun code6() = (100000 + (Math.random() * 900000).toInt()).toString()
    private fun Map<String, String>.s(k: String) = this[k]?.trim() ?: ""
    private fun Map<String, String>.d(k: String) = this[k]?.trim()?.toDoubleOrNull()
    private fun Map<String, Any?>.str(k: String) = this[k]?.toString() ?: ""
    private fun req(p: Map<String, String>, vararg keys: String) = keys.forEach { if (p.s(it).isEmpty()) bad("${it.replace('_', ' ')} is required") }
    private fun ok(result: Any?, message: String = "Success"): Obj = linkedMapOf("status" to 200, "message" to message, "result" to result)
    private fun list(l: List<Any?>, p: Map<String, String>, message: String = "Success"): Obj {
        val off = p.s("offset").toIntOrNull() ?: 0
        val lim = p.s("limit").toIntOrNull()?.takeIf { it > 0 } ?: 1000
        val page = l.drop(off).take(lim)
        return if (page.isEmpty()) bad("No record found") else ok(page, message)
    }
    private fun json(s: String): Any? = try { srv.gson.fromJson(s, Any::class.java) } catch (e: Exception) { null }
    private fun cc(s: String) = s.trim().removePrefix("+")
    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.PI / 180
        val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
        return 12742 * asin(sqrt(a))
    }
    private fun inDuration(date: String, duration: String): Boolean = when (duration.lowercase()) {
        "week" -> date >= ago(7); "month" -> date >= ago(30); "year" -> date >= ago(365); else -> true
    }
    private fun statusMatch(want: String, st: String, tabs: List<Triple<String, String, Set<String>>>): Boolean {
        if (want.isEmpty() || want.equals("all", true)) return true
        val tab = tabs.find { it.second == want } ?: return st == want
        return st in tab.third
    }

    // ---------------- lookups used by the chat server and tests ----------------
    fun userByToken(token: String?): Obj? = tokens[token ?: ""]?.let { users[it] }
    fun isBlocked(blocker: String, blocked: String) = (blocker to blocked) in blocks
    fun codeFor(mobile: String): String? = (pending.values + users.values)
        .lastOrNull { it.str("mobile_number") == mobile }?.str("mobile_verification_code")
    fun trackOf(email: String): Pair<Double, Double>? = users.values.find { it.str("email").equals(email, true) }
        ?.let { u -> (u["_track_lat"] as? Double)?.let { it to (u["_track_long"] as Double) } }

    fun storeMessage(m: Obj): Obj {
        val from = users[m.str("from_id")]; val to = users[m.str("to_id")]
        val t = now()
        val msg: Obj = linkedMapOf(
            "uuid" to m.str("uuid").ifEmpty { UUID.randomUUID().toString() },
            "from_id" to m.str("from_id"), "from_name" to m.str("from_name").ifEmpty { name(from) },
            "to_id" to m.str("to_id"), "to_name" to m.str("to_name").ifEmpty { name(to) },
            "job_id" to m.str("job_id"), "chat_type" to m.str("chat_type").ifEmpty { "user" },
            "user_type" to m.str("user_type").ifEmpty { "customer" }, "msg_type" to m.str("msg_type").ifEmpty { "text" },
            "message" to m.str("message"), "file_name" to m.str("file_name"),
            "profile_image" to (from?.str("image") ?: ""), "date_time" to t, "current_time" to t)
        messages += msg
        val copy = LinkedHashMap(msg)
        msg["_received"] = srv.chat.isOnline(msg.str("to_id"))   // a recipient online gets it live
        return copy
    }

    private fun name(u: Map<String, Any?>?) = if (u == null) "" else "${u.str("first_name")} ${u.str("last_name")}".trim()

    // ---------------- output shapes ----------------
    private fun userOut(u: Obj, withToken: Boolean = true): Obj {
        val o: Obj = linkedMapOf()
        USER_KEYS.forEach { o[it] = u[it] ?: "" }
        if (!withToken) o["token"] = ""
        val id = u.str("id")
        val asCustomer = ratings.filter { it.str("to_id") == id && packages[it.str("package_id")]?.str("user_id") == id }
        val asCourier = ratings.filter { it.str("to_id") == id && packages[it.str("package_id")]?.str("postman_id") == id }
        o["request_count"] = packages.values.count { it.str("postman_id") == id && it.str("status") == "posted" }
        o["open_request_count"] = openRequests(id).size
        o["chat_count"] = messages.filter { it.str("to_id") == id && it["_received"] == false && !isBlocked(id, it.str("from_id")) }
            .map { it.str("from_id") }.distinct().size
        o["notification_count"] = notifications.count { it.str("user_to_id") == id && it.str("status") == "unread" }
        o["customer_rating_count"] = asCustomer.size
        o["customer_average_rating"] = avg(asCustomer)
        o["total_customer_package"] = packages.values.count { it.str("user_id") == id }
        o["courier_rating_count"] = asCourier.size
        o["courier_average_rating"] = avg(asCourier)
        o["total_postman_package"] = packages.values.count { it.str("postman_id") == id }
        o["travel_by"] = u["_travel_by"] ?: emptyList<Any>()
        o["social_profile"] = u["_social"] ?: emptyList<Any>()
        return o
    }

    private fun avg(l: List<Obj>) = if (l.isEmpty()) 0.0 else Math.round(l.sumOf { it["overall"] as Double } / l.size * 10) / 10.0
    private fun courierRatings(id: String) = ratings.filter { it.str("to_id") == id && packages[it.str("package_id")]?.str("postman_id") == id }

    private fun ratingOut(r: Obj?, aboutFrom: Boolean = true): Obj {
        if (r == null) return linkedMapOf("id" to 0)
        val u = users[if (aboutFrom) r.str("from_id") else r.str("to_id")]
        val o: Obj = LinkedHashMap(r)
        o["first_name"] = u?.str("first_name") ?: ""; o["last_name"] = u?.str("last_name") ?: ""; o["image"] = u?.str("image") ?: ""
        return o
    }

    private fun pkgOut(p: Obj, viewer: String): Obj {
        val o: Obj = linkedMapOf("id" to p["id"])
        ORDER_KEYS.forEach { o[it] = p[it] ?: "" }
        p.forEach { (k, v) -> if (!k.startsWith("_") && k !in o) o[k] = v }
        o.keys.filter { it.endsWith("_lat") || it.endsWith("_long") }.forEach { if (o.str(it).isEmpty()) o[it] = "0.0" }
        o["item_photo"] = p["item_photo"] ?: emptyList<Any>()
        o["size_dimensions"] = p["size_dimensions"] ?: mapOf("length" to "", "width" to "", "height" to "")
        val courier = users[p.str("postman_id")]
        val other = if (viewer == p.str("user_id")) courier else users[p.str("user_id")]
        o["first_name"] = other?.str("first_name") ?: ""; o["last_name"] = other?.str("last_name") ?: ""
        o["image"] = other?.str("image") ?: ""
        val cr = if (courier == null) emptyList() else courierRatings(courier.str("id"))
        o["courier_average_rating"] = avg(cr).toString(); o["courier_rating_count"] = cr.size.toString()
        o["average_rating"] = avg(cr); o["review_count"] = cr.size
        val trip = trips[p.str("itinerary_id")]
        o["trip_detail"] = if (trip == null) emptyMap<String, Any>() else tripOut(trip, false)
        o["vehicle_type"] = trip?.str("vehicle_type") ?: ""
        val pr = ratings.filter { it.str("package_id") == p.str("id") }
        o["rating_by_customer"] = ratingOut(pr.find { it.str("from_id") == p.str("user_id") })
        o["rating_by_courier"] = ratingOut(pr.find { it.str("from_id") == p.str("postman_id") })
        val stages = listOf(Triple("posted", "created_at", "Package posted"), Triple("accept", "accept_date", "Accepted by courier"),
            Triple("to_pickup", "to_pickup_date", "Courier on the way to pickup"), Triple("picked_up", "picked_up_date", "Package picked up"),
            Triple("on_delivery", "on_delivery_date", "Out for delivery"), Triple("delivered", "delivered_date", "Package delivered"))
        for ((stage, key, title) in stages) {
            val d = p.str(key)
            o["${stage}_title"] = if (d.isEmpty()) "" else title
            o["${stage}_description"] = d
        }
        return o
    }

    private fun tripOut(t: Obj, withOrders: Boolean, viewer: String = ""): Obj {
        val o: Obj = linkedMapOf("id" to t["id"])
        TRIP_KEYS.forEach { o[it] = t[it] ?: "" }
        o.keys.filter { it.endsWith("_lat") || it.endsWith("_long") }.forEach { if (o.str(it).isEmpty()) o[it] = "0.0" }
        val u = users[t.str("user_id")]
        for (k in listOf("first_name", "last_name", "companyName", "image", "about")) o[k] = u?.str(k) ?: ""
        o["latitude"] = u?.str("latitude")?.ifEmpty { "0.0" } ?: "0.0"; o["longitude"] = u?.str("longitude")?.ifEmpty { "0.0" } ?: "0.0"
        val orders = packages.values.filter { it.str("itinerary_id") == t.str("id") }
        o["no_of_order"] = orders.size
        o["departure_distance"] = 0.0; o["arrival_distance"] = ""
        val active = orders.any { it.str("status") in IN_TRANSIT }
        o["is_edit"] = if (t.str("status") == "posted" && !active) "0" else "1"
        o["is_cancel"] = if (t.str("status") == "posted" && !active) "0" else "1"
        if (withOrders) o["orderlist"] = orders.map { pkgOut(it, viewer) }
        return o
    }

    /** a package another user sent to this courier */
    private fun isRequestTo(pk: Obj, me: String) = pk.str("postman_id") == me && pk.str("user_id") != me

    private fun openRequests(me: String) = packages.values.filter {
        it.str("status") == "posted" && it.str("postman_id").isEmpty() && it.str("user_id") != me &&
            me !in (it["_rejected"] as? Set<*> ?: emptySet<String>())
    }

    private fun notify(to: String, from: String, pkgId: String, type: String, title: String, message: String) {
        if (to.isEmpty() || users[to] == null) return
        notifications += linkedMapOf("id" to nextId(), "user_to_id" to to, "title" to title, "user_from_id" to from,
            "package_id" to pkgId, "type" to type, "status" to "unread", "created_at" to now(), "notification_count" to "",
            "message" to message)
    }

    private fun push(vararg userIds: String, id: String) = userIds.filter { it.isNotEmpty() }.toSet().forEach { srv.chat.notifyUser(it, id) }

    private fun session(u: Obj, p: Map<String, String>) {
        for (k in listOf("device_key", "notification_key")) if (p.s(k).isNotEmpty()) u[k] = p.s(k)
        if (u.str("token").isEmpty()) u["token"] = "tok_" + UUID.randomUUID().toString().replace("-", "")
        tokens[u.str("token")] = u.str("id")
    }

    private fun newUser(p: Map<String, String>): Obj {
        val u: Obj = linkedMapOf()
        USER_KEYS.forEach { u[it] = "" }
        val id = nextId()
        u["id"] = id; u["user_id"] = id; u["member_id"] = "PM" + id.padStart(5, '0')
        for (k in listOf("email", "mobile_number", "country_code", "first_name", "last_name", "social_key", "device_key", "notification_key"))
            u[k] = p.s(k)
        u["image"] = p.s("profile_image").substringAfterLast('/')
        u["_password"] = p.s("password")
        u["user_type"] = "customer"; u["status"] = "1"; u["notification_status"] = "on"; u["verify_id_status"] = "no"
        u["currency"] = if (cc(p.s("country_code")) == "234") "₦" else "$"
        u["latitude"] = "0.0"; u["longitude"] = "0.0"
        u["_travel_by"] = ArrayList<Any?>(); u["_social"] = ArrayList<Any?>()
        return u
    }

    private fun emailTaken(email: String) = users.values.any { it.str("email").equals(email, true) }
    private fun byMobile(p: Map<String, String>) = users.values.find {
        it.str("mobile_number") == p.s("mobile_number") && (p.s("country_code").isEmpty() || cc(it.str("country_code")) == cc(p.s("country_code")))
    }
    private fun pkg(p: Map<String, String>): Obj { req(p, "package_id"); return packages[p.s("package_id")] ?: bad("Package not found") }

    private fun fillPackage(pk: Obj, p: Map<String, String>) {
        for ((k, v) in p) when (k) {
            "token", "id", "package_id", "user_id", "status", "is_payment", "reference_id", "postman_id", "itinerary_id" -> {}
            "item_photo" -> pk[k] = (json(v) as? List<*>) ?: emptyList<Any>()
            "size_dimensions" -> pk[k] = (json(v) as? Map<*, *>)?.mapValues { it.value?.toString() ?: "" } ?: mapOf("length" to "", "width" to "", "height" to "")
            "receiver_country_id" -> pk["receiver_countryId"] = v
            else -> pk[k] = v
        }
    }

    // ---------------- dispatch ----------------
    fun handle(path: String, p: Map<String, String>, token: String?, type: String, parts: Map<String, Part>): Obj = try {
        route(path, p, token, type, parts)
    } catch (b: Bad) {
        linkedMapOf("status" to b.status, "message" to (b.message ?: "Error"))
    }

    private fun auth(token: String?): Obj = userByToken(token) ?: bad(if (token.isNullOrEmpty()) "Token is required" else "Invalid token")

    @Suppress("UNCHECKED_CAST")
    private fun route(path: String, p: Map<String, String>, token: String?, type: String, parts: Map<String, Part>): Obj {
        when (path) {
            // ---- public ----
            "faq" -> {
                val q = p.s("search").lowercase()
                val faq = (data["faq"] as List<Map<String, Any?>>).filter { q.isEmpty() || it.str("question").lowercase().contains(q) || it.str("answer").lowercase().contains(q) }
                return list(faq, p)
            }
            "page" -> {
                val html = (data["pages"] as Map<String, Any?>)[p.s("type")] ?: bad("Page not found")
                return ok(mapOf("title" to p.s("type"), "type" to p.s("type"), "content" to html))
            }
            "about" -> return ok(data["about"])
            "all-address" -> return ok(mapOf("country" to data["country"], "state" to data["state"], "city" to data["city"], "location_type" to data["location_type"]))
            "send-otp" -> return ok(null, "OTP sent")
            "registration-temp" -> {
                req(p, "email", "password", "first_name", "mobile_number")
                if (emailTaken(p.s("email"))) bad("This e-mail is already registered")
                if (byMobile(p) != null) bad("This mobile number is already registered")
                val u = newUser(p)
                u["mobile_verification_code"] = code6()
                pending[p.s("email").lowercase()] = u
                return ok(userOut(u, false), "Verification code sent to your mobile number")
            }
            "registration" -> {
                req(p, "email")
                if (emailTaken(p.s("email"))) bad("This e-mail is already registered")
                val pend = pending[p.s("email").lowercase()]
                val u = if (pend != null) {
                    // The phone itself is verified by the phone sign-in service; the code it took is sent along.
                    if (p.s("mobile_verification_code").isEmpty()) bad("Verification code is required")
                    pend
                } else { req(p, "password", "first_name", "mobile_number"); newUser(p) }
                pending.remove(p.s("email").lowercase())
                users[u.str("id")] = u
                session(u, p)
                return ok(userOut(u), "Registration successful")
            }
            "login" -> {
                val social = p.s("social_key")
                val u = if (p.s("email").isEmpty() && social.isNotEmpty()) users.values.find { it.str("social_key") == social } ?: bad("Account not found")
                else {
                    req(p, "email", "password")
                    users.values.find { it.str("email").equals(p.s("email"), true) && it["_password"] == p.s("password") }
                        ?: bad("Invalid e-mail or password", if (p.containsKey("user_type")) 204 else 400)
                }
                session(u, p)
                return ok(userOut(u), "Login successful")
            }
            "login-social" -> {
                req(p, "social_key")
                var u = users.values.find { it.str("social_key") == p.s("social_key") }
                    ?: users.values.find { p.s("email").isNotEmpty() && it.str("email").equals(p.s("email"), true) }?.also { it["social_key"] = p.s("social_key") }
                if (u == null) {
                    if (p.s("email").isEmpty() || p.s("mobile_number").isEmpty()) {
                        val t = newUser(p); t["status"] = "2"; t["id"] = ""; t["user_id"] = ""
                        return ok(userOut(t, false), "Please add your e-mail and mobile number")
                    }
                    u = newUser(p).also { users[it.str("id")] = it }
                }
                session(u, p)
                return ok(userOut(u), "Login successful")
            }
            "forgot-password" -> {
                req(p, "mobile_number")
                val u = byMobile(p) ?: bad("This mobile number is not registered")
                if (p.s("mobile_verification_code").isNotEmpty()) {
                    if (p.s("mobile_verification_code") != u.str("mobile_verification_code")) bad("Invalid verification code")
                    return ok(userOut(u, false), "Mobile number verified")
                }
                u["mobile_verification_code"] = code6()
                return ok(userOut(u, false), "Verification code sent to your mobile number")
            }
            "new-password" -> {
                req(p, "password", "mobile_number")
                val u = byMobile(p) ?: bad("This mobile number is not registered")
                if (p.s("mobile_verification_code").isNotEmpty() && p.s("mobile_verification_code") != u.str("mobile_verification_code")) bad("Invalid verification code")
                u["_password"] = p.s("password")
                return ok(null, "Password updated successfully")
            }
            "multi-part-upload-file" -> {
                val t = type.ifEmpty { "user" }
                if (t !in setOf("user", "verify_id", "passport", "package", "ticket")) bad("Invalid upload type")
                val file = parts["file"] ?: bad("file is required")
                val name = srv.saveFile(t, file)
                return ok(mapOf("image" to name), "File uploaded successfully").also { it["image"] = name }
            }
        }
        val me = auth(token)
        val myId = me.str("id")
        when (path) {
            // ---- account ----
            "change-password" -> {
                req(p, "old_password", "new_password")
                if (me["_password"] != p.s("old_password")) bad("Old password is incorrect")
                if (p.s("confirm_password").isNotEmpty() && p.s("confirm_password") != p.s("new_password")) bad("Passwords do not match")
                me["_password"] = p.s("new_password")
                return ok(null, "Password changed successfully")
            }
            "edit-profile" -> {
                if (p.keys.none { it != "token" }) bad("Nothing to update")
                for ((k, v) in p) when (k) {
                    "token", "id", "user_id", "email", "member_id", "status", "user_type" -> {}
                    "state_id" -> me["stateId"] = v
                    "country_id" -> me["countryId"] = v
                    "travel_by" -> { me["_travel_by"] = (json(v) as? List<*>) ?: emptyList<Any>(); me["user_type"] = "courier" }
                    "verify_id" -> { me[k] = v; if (v.isNotEmpty()) me["verify_id_status"] = "yes" }
                    else -> if (!k.startsWith("_")) me[k] = v
                }
                return ok(userOut(me), "Profile updated successfully")
            }
            "add-social-profile" -> {
                req(p, "social_type", "social_link")
                val l = (me["_social"] as MutableList<Any?>)
                l.removeAll { (it as Map<*, *>)["social_type"] == p.s("social_type") }
                l += mapOf("social_type" to p.s("social_type"), "social_link" to p.s("social_link"))
                if (p.s("social_type") == "facebook") me["facebook_id"] = p.s("social_link") else me["linkedIn_id"] = p.s("social_link")
                return ok(null, "Social profile added")
            }
            "bank-info" -> return ok(banks[myId] ?: bad("No bank account added yet"))
            "add-bankInfo" -> {
                req(p, "account_number", "first_name", "last_name")
                val b: Obj = linkedMapOf("id" to (banks[myId]?.get("id") ?: nextId().toInt()), "user_id" to myId.toInt())
                BANK_KEYS.forEach { b[it] = p[it] ?: "" }
                val bank = (data["banks"] as List<Map<String, Any?>>).find { it.str("name") == p.s("bank_name") || it.str("code") == p.s("bank_name") }
                b["bank_id"] = bank?.str("code") ?: "BNK${b["id"]}"
                b["payment_getway_type"] = p.s("payment_getway_type").ifEmpty { "braintree" }
                b["status"] = "active"; b["bank_status"] = "verified"; b["created_at"] = now(); b["updated_at"] = now()
                if (b.str("payment_getway_type") == "braintree") { b["braintree_customer_id"] = "cus_$myId"; b["braintree_bank_id"] = "ba_$myId" }
                banks[myId] = b
                me["bank_id"] = b["bank_id"]
                return ok(b, "Bank details saved")
            }
            "paystack-bankList" -> return ok(data["banks"], "Bank list")

            // ---- packages ----
            "shipping-cost" -> {
                req(p, "departure_location_lat", "departure_location_long", "arrival_location_lat", "arrival_location_long")
                val d = km(p.d("departure_location_lat") ?: 0.0, p.d("departure_location_long") ?: 0.0, p.d("arrival_location_lat") ?: 0.0, p.d("arrival_location_long") ?: 0.0)
                val w = Regex("[0-9.]+").find(p.s("weight"))?.value?.toDoubleOrNull() ?: 1.0
                val usd = 5 + d * 0.05 + w * 1.5
                val ngn = usd * 1500
                return ok(listOf("$" to usd, "USD" to usd, "₦" to ngn, "NGN" to ngn).map { mapOf("type" to it.first, "value" to String.format("%.2f", it.second), "title" to it.first) }, "Shipping cost")
            }
            "add-package" -> {
                req(p, "item_name", "weight", "departure_location", "arrival_location", "receiver_name")
                val postman = p.s("postman_id"); val trip = p.s("itinerary_id")
                if (postman.isNotEmpty() && users[postman] == null) bad("Courier not found")
                if (trip.isNotEmpty() && trips[trip] == null) bad("Trip not found")
                val id = nextId()
                val pk: Obj = linkedMapOf("id" to id)
                fillPackage(pk, p)
                pk["user_id"] = myId; pk["postman_id"] = postman; pk["itinerary_id"] = trip; pk["status"] = "posted"
                pk["is_payment"] = "unpaid"; pk["reference_id"] = "PSK-$id-${System.currentTimeMillis()}"; pk["created_at"] = now()
                pk["currency"] = p.s("currency").ifEmpty { me.str("currency") }
                packages[id] = pk
                if (postman.isNotEmpty()) {
                    notify(postman, myId, id, "package", "New package request", "${name(me)} sent you a package request")
                    push(postman, id = id)
                }
                return ok(pkgOut(pk, myId), "Package posted successfully")
            }
            "update-package" -> {
                val pk = pkg(p)
                if (pk.str("user_id") != myId) bad("This is not your package")
                if (pk.str("status") !in setOf("posted", "accepted", "to_pickup")) bad("This package can no longer be edited")
                fillPackage(pk, p)
                push(pk.str("postman_id"), id = pk.str("id"))
                return ok(pkgOut(pk, myId), "Package updated successfully")
            }
            "package-status" -> {
                val courier = p.s("user_type") == "courier"
                return ok(PKG_TABS.mapIndexed { i, t ->
                    mapOf("title" to t.first, "status" to t.second, "indexNo" to i, "count" to packages.values.count {
                        (if (courier) isRequestTo(it, myId) else it.str("user_id") == myId) && it.str("status") in t.third })
                })
            }
            "package-list", "requests-list", "open-requests-list" -> {
                val st = p.s("status")
                val l = when (path) {
                    "package-list" -> packages.values.filter { it.str("user_id") == myId && statusMatch(st, it.str("status"), PKG_TABS) }
                    "requests-list" -> packages.values.filter { isRequestTo(it, myId) && statusMatch(st.ifEmpty { "posted" }, it.str("status"), PKG_TABS) }
                    else -> {
                        val lat = p.d("latitude") ?: 0.0; val lng = p.d("longitude") ?: 0.0
                        openRequests(myId).sortedBy { if (lat == 0.0 && lng == 0.0) 0.0 else km(lat, lng, it.str("departure_location_lat").toDoubleOrNull() ?: 0.0, it.str("departure_location_long").toDoubleOrNull() ?: 0.0) }
                    }
                }.filter { inDuration(it.str("created_at"), p.s("duration")) }
                val sorted = if (path == "open-requests-list") l else l.reversed()
                return list(sorted.map { pkgOut(it, myId) }, p).also { it["open_request_count"] = openRequests(myId).size.toString() }
            }
            "package-details" -> {
                val pk = pkg(p)
                val open = pk.str("status") == "posted" && pk.str("postman_id").isEmpty()
                if (pk.str("user_id") != myId && pk.str("postman_id") != myId && !open) bad("Package not found")
                return ok(pkgOut(pk, myId))
            }
            "update-package-status" -> {
                req(p, "status")
                val pk = pkg(p); val st = p.s("status"); val cur = pk.str("status"); val pid = pk.str("id")
                val isOwner = pk.str("user_id") == myId
                if (p.s("user_type") == "customer" || (isOwner && st == "canceled")) {
                    if (!isOwner) bad("This is not your package")
                    if (st != "canceled") bad("You can only cancel your package")
                    if (cur !in setOf("posted", "accepted")) bad("This package can no longer be canceled")
                } else {
                    if (isOwner) bad("You cannot deliver your own package")
                    val assigned = pk.str("postman_id")
                    if (assigned.isNotEmpty() && assigned != myId) bad("This package is assigned to another courier")
                    val from = COURIER_STEPS[st] ?: bad("Invalid status")
                    if (cur != from) bad("Package is ${cur.replace('_', ' ')}")
                    if (st == "to_pickup" && pk.str("is_payment") != "done") bad("Payment for this package is pending")
                    if (st == "rejected" && assigned.isEmpty()) {
                        pk["_rejected"] = ((pk["_rejected"] as? Set<String>) ?: emptySet()) + myId
                        return ok(pkgOut(pk, myId), "Package rejected")
                    }
                    if (st == "accepted") pk["postman_id"] = myId
                    if (p.s("delivered_note").isNotEmpty()) pk["delivered_note"] = p.s("delivered_note")
                }
                pk["status"] = if (st == "delivered") "waiting_for_review" else st   // both sides may now rate
                STEP_DATE[st]?.let { pk[it] = now() }
                val other = if (isOwner) pk.str("postman_id") else pk.str("user_id")
                val text = STATUS_TEXT[st] ?: "Package $st"
                notify(other, myId, pid, "package", text, "${pk.str("item_name")}: $text")
                push(pk.str("user_id"), pk.str("postman_id"), id = pid)
                return ok(pkgOut(pk, myId), text)
            }
            "track-lat-long" -> {
                val active = packages.values.lastOrNull { it.str("user_id") == myId && it.str("status") in setOf("to_pickup", "picked_up", "on_delivery") }
                val c = users[active?.str("postman_id") ?: ""]
                return ok(mapOf("track_lat" to (c?.get("_track_lat") ?: 0.0), "track_long" to (c?.get("_track_long") ?: 0.0)))
            }
            "update-trackLatLong" -> {
                req(p, "track_lat", "track_long")
                me["_track_lat"] = p.d("track_lat") ?: bad("Invalid latitude"); me["_track_long"] = p.d("track_long") ?: bad("Invalid longitude")
                return ok(null, "Location updated")
            }
            "add-rating" -> {
                req(p, "to_id", "overall")
                val pk = pkg(p)
                if (myId != pk.str("user_id") && myId != pk.str("postman_id")) bad("This is not your package")
                if (pk.str("status") !in setOf("delivered", "waiting_for_review", "completed")) bad("You can rate once the package is delivered")
                if (ratings.any { it.str("package_id") == pk.str("id") && it.str("from_id") == myId }) bad("You have already rated this package")
                fun n(k: String) = p.d(k) ?: 0.0
                ratings += linkedMapOf("id" to nextId().toInt(), "from_id" to myId.toInt(), "to_id" to (p.s("to_id").toIntOrNull() ?: 0),
                    "package_id" to pk.str("id").toInt(), "overall" to n("overall"), "efficiency" to n("efficiency"),
                    "professionalism" to n("professionalism"), "quality" to n("quality"), "responsiveness" to n("responsiveness"),
                    "review" to p.s("feedback"), "created_at" to now())
                pk["status"] = if (ratings.count { it.str("package_id") == pk.str("id") } >= 2) "completed" else "waiting_for_review"
                notify(p.s("to_id"), myId, pk.str("id"), "package", "New review", "${name(me)} rated you ${p.s("overall")}")
                push(pk.str("user_id"), pk.str("postman_id"), id = pk.str("id"))
                return ok(null, "Thank you for your review")
            }
            "send-payment-request" -> {
                val pk = pkg(p)
                if (pk.str("postman_id") != myId) bad("This package is not assigned to you")
                if (pk.str("is_payment") == "done") bad("This package is already paid")
                notify(pk.str("user_id"), myId, pk.str("id"), "package", "Payment request", "${name(me)} asks you to pay for ${pk.str("item_name")}")
                push(pk.str("user_id"), id = pk.str("id"))
                return ok(null, "Payment request sent")
            }
            "statistics" -> {
                val d = p.s("duration")
                fun stats(l: List<Obj>): Map<String, Any> {
                    fun amt(x: List<Obj>) = x.sumOf { it.str("estimate_sending_cost").toDoubleOrNull() ?: 0.0 }
                    val active = l.filter { it.str("status") in IN_TRANSIT }
                    val done = l.filter { it.str("status") in setOf("delivered", "waiting_for_review", "completed") }
                    val earned = done.filter { it.str("is_payment") == "done" }
                    val cancel = l.filter { it.str("status") in setOf("canceled", "rejected") }
                    return mapOf("earning_package" to earned.size, "active_package" to active.size,
                        "pending_package" to l.count { it.str("status") == "posted" }, "cancel_package" to cancel.size,
                        "complete_package" to done.size, "active_amount" to amt(active), "earning_amount" to amt(earned),
                        "complete_amount" to amt(done), "personal_balance" to amt(earned), "cancelled_amount" to amt(cancel))
                }
                val mine = packages.values.filter { inDuration(it.str("created_at"), d) }
                return ok(mapOf("customer" to stats(mine.filter { it.str("user_id") == myId }), "postman" to stats(mine.filter { it.str("postman_id") == myId })))
            }
            "postman-detail" -> {
                req(p, "postman_id")
                val c = users[p.s("postman_id")] ?: bad("Courier not found")
                val cid = c.str("id"); val cr = courierRatings(cid)
                val fb = c.str("facebook_id").isNotEmpty(); val li = c.str("linkedIn_id").isNotEmpty()
                return ok(mapOf("id" to cid, "image" to c.str("image"), "member_id" to c.str("member_id"), "first_name" to c.str("first_name"),
                    "last_name" to c.str("last_name"), "companyName" to c.str("companyName"), "about" to c.str("about"),
                    "courier_rating_count" to cr.size, "courier_average_rating" to avg(cr),
                    "completed_deliveries" to packages.values.count { it.str("postman_id") == cid && it.str("status") in setOf("delivered", "waiting_for_review", "completed") },
                    "ratingsData" to cr.map { ratingOut(it) }, "travel_type" to (c["_travel_by"] ?: emptyList<Any>()),
                    "social_profile" to mapOf("ID" to c.str("verify_id_status").ifEmpty { "no" }, "google" to "no",
                        "facebook" to if (fb) "yes" else "no", "linked_in" to if (li) "yes" else "no",
                        "mobile_number" to if (c.str("mobile_number").isEmpty()) "no" else "yes")))
            }

            // ---- trips ----
            "add-itinerary" -> {
                val editId = p.s("trip_id")
                val t: Obj = if (editId.isNotEmpty()) {
                    val t = trips[editId]?.takeIf { it.str("user_id") == myId } ?: bad("Trip not found")
                    if (t.str("status") != "posted" || packages.values.any { it.str("itinerary_id") == editId && it.str("status") in IN_TRANSIT }) bad("This trip can no longer be edited")
                    t
                } else {
                    req(p, "vehicle_type", "departure_location", "arrival_location", "departure_date_time")
                    linkedMapOf("id" to nextId(), "user_id" to myId, "status" to "posted", "created_at" to now())
                }
                for ((k, v) in p) if (k !in setOf("token", "trip_id", "id", "user_id", "status")) t[k] = v
                t["can_pickup"] = t["departure_pickup_status"] ?: ""; t["can_deliver"] = t["arrival_deliver_status"] ?: ""
                t["update_at"] = now()
                trips[t.str("id")] = t
                return ok(tripOut(t, false, myId), if (editId.isNotEmpty()) "Trip updated successfully" else "Trip posted successfully")
            }
            "trip-status" -> return ok(TRIP_TABS.mapIndexed { i, t ->
                mapOf("title" to t.first, "status" to t.second, "indexNo" to i,
                    "count" to trips.values.count { it.str("user_id") == myId && it.str("status") in t.third })
            })
            "trip-list" -> return list(trips.values.filter { it.str("user_id") == myId && statusMatch(p.s("status"), it.str("status"), TRIP_TABS) && inDuration(it.str("created_at"), p.s("duration")) }
                .reversed().map { tripOut(it, false, myId) }, p)
            "trip-detail" -> {
                req(p, "id")
                val t = trips[p.s("id")] ?: bad("Trip not found")
                return ok(tripOut(t, t.str("user_id") == myId, myId))
            }
            "update-trip-status" -> {
                req(p, "trip_id", "status")
                val t = trips[p.s("trip_id")]?.takeIf { it.str("user_id") == myId } ?: bad("Trip not found")
                val st = p.s("status"); val cur = t.str("status")
                val allowed = mapOf("on_trip" to setOf("posted"), "completed" to setOf("posted", "on_trip"), "canceled" to setOf("posted"))[st] ?: bad("Invalid status")
                if (cur !in allowed) bad("Trip is ${cur.replace('_', ' ')}")
                val orders = packages.values.filter { it.str("itinerary_id") == t.str("id") }
                if (st == "canceled" && orders.any { it.str("status") in IN_TRANSIT }) bad("This trip has packages in progress")
                t["status"] = st; t["update_at"] = now()
                val text = mapOf("on_trip" to "Trip started", "completed" to "Trip completed", "canceled" to "Trip canceled")[st]!!
                for (o in orders.filter { it.str("status") !in setOf("canceled", "rejected") }) {
                    notify(o.str("user_id"), myId, o.str("id"), "trip", text, "${name(me)}: $text")
                    push(o.str("user_id"), id = o.str("id"))
                }
                push(myId, id = t.str("id"))
                return ok(tripOut(t, false, myId), text)
            }
            "nearby-trip", "nearby-postman" -> {
                val dLat = p.d("departure_location_lat"); val dLng = p.d("departure_location_long")
                val aLat = p.d("arrival_location_lat"); val aLng = p.d("arrival_location_long")
                val hasD = dLat != null && dLng != null && !(dLat == 0.0 && dLng == 0.0)
                val hasA = aLat != null && aLng != null && !(aLat == 0.0 && aLng == 0.0)
                val depDay = p.s("departure_date").take(10); val arrDay = p.s("arrival_date").take(10); val q = p.s("search").lowercase()
                val found = trips.values.filter { it.str("status") in setOf("posted", "on_trip") && it.str("user_id") != myId }.mapNotNull { t ->
                    val dd = if (hasD) km(dLat!!, dLng!!, t.str("departure_location_lat").toDoubleOrNull() ?: 0.0, t.str("departure_location_long").toDoubleOrNull() ?: 0.0) else 0.0
                    val ad = if (hasA) km(aLat!!, aLng!!, t.str("arrival_location_lat").toDoubleOrNull() ?: 0.0, t.str("arrival_location_long").toDoubleOrNull() ?: 0.0) else 0.0
                    val tDep = t.str("departure_date_time").take(10); val tArr = t.str("arrival_date_time").take(10).ifEmpty { tDep }
                    val o = tripOut(t, false, myId)
                    val text = listOf("first_name", "last_name", "companyName", "departure_location", "arrival_location", "departure_city", "arrival_city").joinToString(" ") { o.str(it) }.lowercase()
                    if (dd > RADIUS_KM || ad > RADIUS_KM || (depDay.isNotEmpty() && tDep < depDay) || (arrDay.isNotEmpty() && tArr > arrDay) || (q.isNotEmpty() && !text.contains(q))) null
                    else o.also { it["departure_distance"] = Math.round(dd * 10) / 10.0; it["arrival_distance"] = String.format("%.1f", ad) }
                }.sortedBy { it["departure_distance"] as Double }
                return list(found, p)
            }

            // ---- payments ----
            "card-list" -> return list(cards.filter { it["_owner"] == myId && it["_kind"] == "stripe" }.map { cardOut(it) }, p)
            "add-card" -> {
                req(p, "card_number", "month", "year", "cvv")
                val num = p.s("card_number").filter { it.isDigit() }
                if (num.length < 12) bad("Invalid card number")
                if ((p.s("month").toIntOrNull() ?: 0) !in 1..12) bad("Invalid expiry month")
                val c = newCard(myId, "stripe", num)
                // Stripe answers four-digit years; the app sends two and its card list reads four.
                c["exp_month"] = p.s("month"); c["exp_year"] = p.s("year").let { if (it.length == 2) "20$it" else it }
                return ok(cardOut(c), "Card added successfully")
            }
            "delete-card" -> {
                req(p, "card_id")
                if (!cards.removeAll { it["_owner"] == myId && it["id"] == p.s("card_id") }) bad("Card not found")
                return ok(null, "Card deleted successfully")
            }
            "paystack/user/card-list" -> {
                val l = cards.filter { it["_owner"] == myId && it["_kind"] == "paystack" }.map { cardOut(it) }
                if (l.isEmpty()) bad("No record found")
                return ok(mapOf("card_list" to l))
            }
            "braintree-user-token" -> return ok(mapOf("token" to "bt_client_token_$myId"))
            "stripe-payment", "paystack-auth-charge", "verify-paystack-payment", "braintree-payment" -> {
                val pk = pkg(p)
                if (pk.str("user_id") != myId) bad("This is not your package")
                when (path) {
                    "stripe-payment" -> { req(p, "card_id"); if (cards.none { it["_owner"] == myId && it["id"] == p.s("card_id") }) bad("Card not found") }
                    "paystack-auth-charge" -> req(p, "authorization_code")
                    "verify-paystack-payment" -> { req(p, "reference_id"); if (p.s("reference_id") != pk.str("reference_id")) bad("Invalid payment reference") }
                    else -> req(p, "nonce_token")
                }
                if (pk.str("is_payment") == "done") bad("This package is already paid")
                if (pk.str("status") in setOf("canceled", "rejected")) bad("This package is ${pk.str("status")}")
                if (!srv.paymentsApproved) bad("Payment was declined")
                pk["is_payment"] = "done"
                if (path == "verify-paystack-payment") newCard(myId, "paystack", "4084084084084081")
                notify(pk.str("postman_id"), myId, pk.str("id"), "package", "Payment received", "${name(me)} paid for ${pk.str("item_name")}")
                push(pk.str("user_id"), pk.str("postman_id"), id = pk.str("id"))
                return ok(pkgOut(pk, myId), "Payment successful")
            }

            // ---- chat ----
            "user-chat-list" -> {
                val last = LinkedHashMap<String, Obj>()
                messages.filter { it.str("from_id") == myId || it.str("to_id") == myId }
                    .forEach { m -> val other = if (m.str("from_id") == myId) m.str("to_id") else m.str("from_id"); last.remove(other); last[other] = m }
                fun item(uid: String, m: Obj?): Obj? {
                    val u = users[uid] ?: return null
                    return linkedMapOf("id" to uid, "first_name" to u.str("first_name"), "last_name" to u.str("last_name"), "image" to u.str("image"),
                        "msg_type" to (m?.str("msg_type") ?: "text"), "user_type" to u.str("user_type"),
                        "status" to if (srv.chat.isOnline(uid)) "1" else "0", "datetime" to (m?.str("date_time") ?: ""),
                        "last_message" to (m?.str("message") ?: ""))
                }
                val blocked = blocks.filter { it.first == myId }.map { it.second }
                val chats = last.entries.reversed().filter { it.key !in blocked }.mapNotNull { item(it.key, it.value) }
                val off = p.s("offset").toIntOrNull() ?: 0; val lim = p.s("limit").toIntOrNull()?.takeIf { it > 0 } ?: 1000
                return ok(mapOf("chat_list" to chats.drop(off).take(lim), "block_list" to blocked.mapNotNull { item(it, last[it]) }))
            }
            "chat-history" -> {
                val mine = messages.filter { it.str("from_id") == myId || it.str("to_id") == myId }
                val idx = mine.indexOfFirst { it.str("uuid") == p.s("uuid") }
                mine.forEach { if (it.str("to_id") == myId) it["_received"] = true }
                return ok(mine.drop(idx + 1).reversed().map { m ->
                    linkedMapOf("uuid" to m["uuid"], "from_id" to m["from_id"], "from_name" to m["from_name"], "to_id" to m["to_id"],
                        "to_name" to m["to_name"], "to_image" to (users[m.str("to_id")]?.str("image") ?: ""), "msg_type" to m["msg_type"],
                        "message" to m["message"], "is_sent" to "1", "date_time" to m["date_time"])
                })
            }
            "delete-chat" -> {
                req(p, "uuid")
                val uuids = p.s("uuid").split(",")
                messages.removeAll { it.str("uuid") in uuids && (it.str("from_id") == myId || it.str("to_id") == myId) }
                return ok(null, "Chat deleted")
            }
            "block_user", "unblock_user" -> {
                req(p, "block_user_id")
                if (users[p.s("block_user_id")] == null) bad("User not found")
                return if (path == "block_user") { blocks += myId to p.s("block_user_id"); ok(null, "User blocked") }
                else { blocks -= myId to p.s("block_user_id"); ok(null, "User unblocked") }
            }

            // ---- notifications, reviews, support ----
            "notification-list" -> {
                val mine = notifications.filter { it.str("user_to_id") == myId }.reversed()
                val unread = mine.count { it.str("status") == "unread" }.toString()
                val out = mine.map { LinkedHashMap(it).also { n -> n["notification_count"] = unread } }
                mine.forEach { it["status"] = "read" }
                return list(out, p)
            }
            "delete-notification" -> {
                req(p, "notification_id")
                val ids = p.s("notification_id").split(",").map { it.trim() }.toSet()
                if (!notifications.removeAll { it.str("user_to_id") == myId && it.str("id") in ids }) bad("Notification not found")
                return ok(null, "Notification deleted")
            }
            "review-by-you", "ratings-review" -> {
                val byMe = path == "review-by-you"
                val l = ratings.filter { if (byMe) it.str("from_id") == myId else it.str("to_id") == myId }.reversed().map { r ->
                    val u = users[if (byMe) r.str("to_id") else r.str("from_id")]
                    mapOf("first_name" to (u?.str("first_name") ?: ""), "last_name" to (u?.str("last_name") ?: ""), "about" to (u?.str("about") ?: ""),
                        "overall" to r["overall"], "created_at" to r["created_at"], "review" to r["review"], "image" to (u?.str("image") ?: ""))
                }
                return list(l, p)
            }
            "support" -> { req(p, "name", "email", "message"); return ok(null, "Thank you for contacting us. We will get back to you soon.") }
        }
        bad("Unknown endpoint: $path", 404)
    }

    private fun newCard(owner: String, kind: String, num: String): Obj {
        val c: Obj = linkedMapOf("_owner" to owner, "_kind" to kind)
        CARD_KEYS.forEach { c[it] = "" }
        val id = nextId()
        c["id"] = if (kind == "stripe") "card_$id" else id
        c["last4"] = num.takeLast(4); c["bin"] = num.take(6)
        c["brand"] = when (num.first()) { '4' -> "Visa"; '5' -> "MasterCard"; '3' -> "American Express"; else -> "Card" }
        c["card_type"] = c["brand"]; c["channel"] = "card"; c["exp_month"] = "12"; c["exp_year"] = "2030"
        if (kind == "paystack") { c["authorization_code"] = "AUTH_$id"; c["bank"] = "Test Bank"; c["country_code"] = "NG"; c["signature"] = "SIG_$id" }
        c["reusable"] = true
        cards += c
        return c
    }

    private fun cardOut(c: Obj): Obj = LinkedHashMap(c.filterKeys { !it.startsWith("_") })
}
