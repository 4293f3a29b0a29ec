// Stand-in for the delivery API server (driver and supervisor spaces), for the tests and the start
// command: the JDK's HTTP server and Gson, state in memory, seeded from stubs/seed.json.
package bj.aiwibi.livreur.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class ApiStub(seed: String = File("stubs/seed.json").readText()) {
    private class Fail(val code: Int, message: String, val data: JsonElement? = null) : Exception(message)

    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /** The whole state; tests may read or change it (under synchronized(stub)). */
    val db: JsonObject = JsonParser.parseString(seed).asJsonObject.also { stampTimes(it) }
    private val tokens = mutableMapOf<String, Pair<String, Int>>()
    private val gson = Gson()
    private lateinit var server: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    fun start(port: Int = 0): ApiStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> serve(ex) }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    // ---- time -------------------------------------------------------------------------------
    private fun now() = LocalDateTime.now().format(fmt)

    /** Numbers in *_at fields are minutes from now. */
    private fun stampTimes(e: JsonElement) {
        when {
            e.isJsonArray -> e.asJsonArray.forEach { stampTimes(it) }
            e.isJsonObject -> e.asJsonObject.entrySet().toList().forEach { (k, v) ->
                if (k.endsWith("_at") && v.isJsonPrimitive && v.asJsonPrimitive.isNumber) {
                    e.asJsonObject.addProperty(k, LocalDateTime.now().plusMinutes(v.asLong).format(fmt))
                } else stampTimes(v)
            }
        }
    }

    // ---- lookups ----------------------------------------------------------------------------
    private fun list(name: String) = db.getAsJsonArray(name).map { it.asJsonObject }
    private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asInt
    private fun JsonObject.dbl(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asDouble
    private fun JsonObject.bool(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
    private fun driver(id: Int?) = list("drivers").firstOrNull { it.int("id") == id }
    private fun delivery(id: Int) = list("deliveries").firstOrNull { it.int("id") == id } ?: throw Fail(404, "Livraison introuvable.")
    private fun nextId(name: String) = (list(name).maxOfOrNull { it.int("id") ?: 0 } ?: 0) + 1

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.toRadians(1.0)
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }
    private fun round1(x: Double) = (x * 10).roundToInt() / 10.0

    private val labels = mapOf(
        "ouverte" to "Ouverte", "a_planifier" to "À planifier", "affectee" to "Affectée", "acceptee" to "Acceptée",
        "retrait_effectue" to "Colis retiré", "en_route" to "En route", "arrive" to "Arrivé", "livree" to "Livrée", "echec" to "Échec",
    )
    private val allowed = mapOf(
        "affectee" to listOf("accept", "reject", "release"), "acceptee" to listOf("pickup", "release"),
        "retrait_effectue" to listOf("start", "fail"), "en_route" to listOf("arrive", "complete", "fail"), "arrive" to listOf("complete", "fail"),
    )
    private val active = setOf("affectee", "acceptee", "retrait_effectue", "en_route", "arrive")

    private fun routeKm(d: JsonObject): Double? {
        val p = d.getAsJsonObject("pickup")
        val t = d.getAsJsonObject("destination")
        return km(p.dbl("lat") ?: return null, p.dbl("lng") ?: return null, t.dbl("lat") ?: return null, t.dbl("lng") ?: return null)
    }

    /** A delivery as the driver app reads it. */
    private fun driverView(d: JsonObject, me: JsonObject): JsonObject {
        val o = d.deepCopy()
        listOf("driver_id", "otp", "timeline", "showroom", "proof").forEach { o.remove(it) }
        val status = d.str("status")!!
        o.addProperty("status_label", labels[status] ?: status)
        val actions = if (status == "ouverte") listOf("claim") else if (d.int("driver_id") == me.int("id")) allowed[status].orEmpty() else emptyList()
        o.add("actions", gson.toJsonTree(actions))
        val p = d.getAsJsonObject("pickup")
        val lat = me.dbl("lat")
        val lng = me.dbl("lng")
        val pl = p.dbl("lat")
        val pg = p.dbl("lng")
        if (lat != null && lng != null && pl != null && pg != null) o.addProperty("distance_to_pickup_km", round1(km(lat, lng, pl, pg)))
        routeKm(d)?.let { o.addProperty("route_km", round1(it)); o.addProperty("eta_minutes", (it / 25.0 * 60).roundToInt() + 5) }
        if (status == "ouverte") {
            val reason = blockedReason(me)
            o.addProperty("can_claim", reason == null)
            o.addProperty("blocked_reason", reason)
        }
        return o
    }

    private fun blockedReason(me: JsonObject) = when {
        me.str("pool_suspended_until") != null -> "Prise suspendue jusqu'au ${me.str("pool_suspended_until")}."
        !me.bool("is_available") -> "Passez en ligne pour prendre une livraison."
        else -> null
    }

    private fun dayOf(at: String?) = at?.take(10)?.let { LocalDate.parse(it) }

    private fun profile(me: JsonObject): JsonObject {
        val id = me.int("id")
        val mine = list("deliveries").filter { it.int("driver_id") == id }
        val today = LocalDate.now()
        val done = mine.filter { it.str("status") == "livree" }
        val doneToday = done.filter { dayOf(it.str("delivered_at")) == today }
        val doneWeek = done.filter { dayOf(it.str("delivered_at"))?.isAfter(today.minusDays(7)) == true }
        val open = list("deliveries").count { it.str("status") == "ouverte" }
        val reason = blockedReason(me)
        val o = JsonObject()
        listOf("id", "name", "email", "phone", "photo_url", "is_available", "showroom", "zone", "tracking_consent", "pool_suspended_until", "vehicle")
            .forEach { o.add(it, me.get(it) ?: JsonNull.INSTANCE) }
        o.addProperty("active_deliveries", mine.count { it.str("status") in active })
        o.addProperty("delivered_today", doneToday.size)
        o.addProperty("earnings_today", doneToday.sumOf { it.dbl("fee") ?: 0.0 })
        o.addProperty("earnings_week", doneWeek.sumOf { it.dbl("fee") ?: 0.0 })
        o.addProperty("delivered_week", doneWeek.size)
        o.addProperty("delivered_total", done.size)
        o.addProperty("failed_total", mine.count { it.str("status") == "echec" })
        o.add("pool", JsonObject().apply {
            addProperty("open_count", open)
            addProperty("available_count", if (reason == null) open else 0)
            addProperty("blocked_reason", reason)
        })
        o.addProperty("unread_messages", list("messages").count { it.int("driver_id") == id && it.str("direction") == "to_driver" && it.str("read_at") == null })
        return o
    }

    private fun addAlert(type: String, label: String, severity: String, message: String, me: JsonObject, delivery: String?) {
        db.getAsJsonArray("alerts").add(JsonObject().apply {
            addProperty("id", nextId("alerts")); addProperty("type", type); addProperty("type_label", label)
            addProperty("severity", severity); addProperty("message", message); addProperty("status", "open")
            addProperty("driver_id", me.int("id")); addProperty("driver", me.str("name")); addProperty("delivery", delivery)
            addProperty("created_at", now())
        })
    }

    private fun setPosition(me: JsonObject, lat: Double?, lng: Double?) {
        if (lat == null || lng == null) return
        me.addProperty("lat", lat); me.addProperty("lng", lng); me.addProperty("updated_at", now())
    }

    private fun timeline(d: JsonObject, from: String?, to: String, action: String, note: String?) {
        if (!d.has("timeline")) d.add("timeline", JsonArray())
        d.getAsJsonArray("timeline").add(JsonObject().apply {
            addProperty("at", now()); addProperty("from", from); addProperty("to", to); addProperty("action", action); addProperty("note", note)
        })
    }

    private fun move(d: JsonObject, to: String, action: String, note: String? = null, stamp: String? = null) {
        timeline(d, d.str("status"), to, action, note)
        d.addProperty("status", to)
        stamp?.let { d.addProperty(it, now()) }
    }

    // ---- driver actions ---------------------------------------------------------------------
    private fun act(me: JsonObject, id: Int, action: String, body: JsonObject, form: Map<String, ByteArray>): JsonObject {
        val d = delivery(id)
        val status = d.str("status")
        if (action == "claim") {
            if (status != "ouverte") throw Fail(422, "Cette livraison n'est plus disponible.")
            blockedReason(me)?.let { throw Fail(422, it) }
            d.addProperty("driver_id", me.int("id"))
            d.addProperty("assigned_at", now())
            move(d, "acceptee", action, stamp = "accepted_at")
            return d
        }
        if (d.int("driver_id") != me.int("id")) throw Fail(404, "Livraison introuvable.")
        if (action !in allowed[status].orEmpty()) throw Fail(422, "Action impossible : la livraison est « ${labels[status] ?: status} ».")
        val reason = body.str("reason")?.trim()
        if (action in setOf("reject", "release", "fail") && reason.isNullOrEmpty()) throw Fail(422, "Indiquez un motif.")
        setPosition(me, body.dbl("lat"), body.dbl("lng"))
        when (action) {
            "accept" -> move(d, "acceptee", action, stamp = "accepted_at")
            "pickup" -> move(d, "retrait_effectue", action, stamp = "picked_up_at")
            "start" -> move(d, "en_route", action, stamp = "started_at")
            "arrive" -> move(d, "arrive", action)
            "reject" -> { move(d, "a_planifier", action, reason); d.add("driver_id", JsonNull.INSTANCE) }
            "release" -> { move(d, "ouverte", action, reason, "opened_at"); d.add("driver_id", JsonNull.INSTANCE) }
            "fail" -> { move(d, "echec", action, reason, "failed_at"); d.addProperty("failure_reason", reason) }
            "complete" -> {
                val otp = form["otp"]?.toString(Charsets.UTF_8)?.trim()
                if (d.bool("requires_otp") && otp != d.str("otp")) throw Fail(422, "Code OTP incorrect.")
                d.add("proof", JsonObject().apply {
                    addProperty("signed_by", form["signed_by"]?.toString(Charsets.UTF_8))
                    addProperty("photo_bytes", form["photo"]?.size ?: 0)
                    addProperty("signature_bytes", form["signature"]?.size ?: 0)
                })
                move(d, "livree", action, stamp = "delivered_at")
            }
        }
        return d
    }

    private fun earnings(me: JsonObject, period: String): JsonObject {
        val today = LocalDate.now()
        val from = when (period) {
            "day" -> today
            "week" -> today.minusDays(6)
            "month" -> today.minusDays(29)
            else -> throw Fail(422, "Période inconnue.")
        }
        val mine = list("deliveries").filter { it.int("driver_id") == me.int("id") }
        fun inRange(at: String?) = dayOf(at)?.let { !it.isBefore(from) && !it.isAfter(today) } == true
        val done = mine.filter { it.str("status") == "livree" && inRange(it.str("delivered_at")) }.sortedByDescending { it.str("delivered_at") }
        return JsonObject().apply {
            addProperty("period", period); addProperty("from", from.toString()); addProperty("to", today.toString())
            addProperty("driver", me.str("name")); addProperty("total", done.sumOf { it.dbl("fee") ?: 0.0 })
            addProperty("count", done.size)
            addProperty("failed", mine.count { it.str("status") == "echec" && inRange(it.str("failed_at")) })
            add("days", gson.toJsonTree(done.groupBy { it.str("delivered_at")!!.take(10) }.map { (day, l) ->
                mapOf("date" to day, "count" to l.size, "total" to l.sumOf { it.dbl("fee") ?: 0.0 })
            }))
            add("deliveries", gson.toJsonTree(done.map {
                mapOf("reference" to it.str("reference"), "delivered_at" to it.str("delivered_at"),
                    "city" to it.getAsJsonObject("destination").str("city"), "fee" to it.dbl("fee"))
            }))
        }
    }

    // ---- supervisor views -------------------------------------------------------------------
    private fun svView(d: JsonObject): JsonObject {
        val o = JsonObject()
        listOf("id", "reference", "status", "is_urgent", "showroom", "timeline").forEach { o.add(it, d.get(it) ?: JsonNull.INSTANCE) }
        o.addProperty("status_label", labels[d.str("status")] ?: d.str("status"))
        o.add("driver", driver(d.int("driver_id"))?.let { dr ->
            JsonObject().apply { addProperty("id", dr.int("id")); addProperty("name", dr.str("name")); addProperty("phone", dr.str("phone")) }
        } ?: JsonNull.INSTANCE)
        val t = d.getAsJsonObject("destination")
        o.add("destination", JsonObject().apply { addProperty("name", t.str("name")); addProperty("city", t.str("city")); addProperty("address", t.str("address")) })
        o.addProperty("destination_lat", t.dbl("lat")); o.addProperty("destination_lng", t.dbl("lng"))
        routeKm(d)?.let { o.addProperty("route_km", round1(it)); o.addProperty("eta_minutes", (it / 25.0 * 60).roundToInt() + 5) }
        return o
    }

    private fun fleet() = list("drivers").map { dr ->
        val current = list("deliveries").firstOrNull { it.int("driver_id") == dr.int("id") && it.str("status") in setOf("acceptee", "retrait_effectue", "en_route", "arrive") }
        JsonObject().apply {
            addProperty("driver_id", dr.int("id")); addProperty("name", dr.str("name")); addProperty("phone", dr.str("phone"))
            addProperty("showroom", dr.str("showroom")); addProperty("vehicle", dr.getAsJsonObject("vehicle")?.str("label"))
            addProperty("lat", dr.dbl("lat")); addProperty("lng", dr.dbl("lng"))
            addProperty("speed_kmh", dr.dbl("speed")?.let { (it * 3.6).roundToInt() }); addProperty("battery", dr.int("battery"))
            addProperty("updated_at", dr.str("updated_at"))
            addProperty("state", when { !dr.bool("is_available") -> "offline"; current != null -> "busy"; else -> "available" })
            add("delivery", current?.let {
                JsonObject().apply {
                    addProperty("id", it.int("id")); addProperty("reference", it.str("reference"))
                    addProperty("status", it.str("status")); addProperty("status_label", labels[it.str("status")])
                }
            } ?: JsonNull.INSTANCE)
            addProperty("source", "phone")
        }
    }

    private fun points(vararg p: Pair<Double?, Double?>) = p.filter { it.first != null && it.second != null }.map { listOf(it.first, it.second) }

    // ---- update file ------------------------------------------------------------------------
    private fun updateBytes(version: String) = "LIVREUR $version\n".repeat(4096).toByteArray()
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun version(host: String): JsonObject {
        val v = db.getAsJsonObject("version").deepCopy()
        val latest = v.str("latest_version")!!
        val bytes = updateBytes(latest)
        v.addProperty("download_url", "http://$host/files/livreur-$latest.apk")
        v.addProperty("sha256", sha256(bytes)); v.addProperty("size", bytes.size)
        return v
    }

    private fun older(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) if (x.getOrElse(i) { 0 } != y.getOrElse(i) { 0 }) return x.getOrElse(i) { 0 } < y.getOrElse(i) { 0 }
        return false
    }

    // ---- HTTP -------------------------------------------------------------------------------
    private fun multipart(ex: HttpExchange, raw: ByteArray): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: return emptyMap()
        if (boundary.isEmpty()) return emptyMap()
        val text = String(raw, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val split = part.indexOf("\r\n\r\n")
            if (split < 0) return@mapNotNull null
            val name = Regex("name=\"([^\"]+)\"").find(part.substring(0, split))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun serve(ex: HttpExchange) {
        var code = 200
        var out: ByteArray
        var type = "application/json"
        try {
            val raw = ex.requestBody.readBytes()
            val path = ex.requestURI.path
            if (path.startsWith("/files/")) {
                val latest = synchronized(this) { db.getAsJsonObject("version").str("latest_version")!! }
                if (path != "/files/livreur-$latest.apk") throw Fail(404, "Fichier introuvable.")
                out = updateBytes(latest)
                type = "application/vnd.android.package-archive"
            } else {
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val form = if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("multipart/") == true) multipart(ex, raw) else emptyMap()
                val body = if (form.isEmpty() && raw.isNotEmpty()) JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject else JsonObject()
                val (message, data) = synchronized(this) {
                    route(ex, ex.requestMethod, path.removePrefix("/api/v1/"), query, body, form)
                }
                out = envelope(true, message ?: "Opération réussie.", data).toByteArray()
            }
        } catch (f: Fail) {
            code = f.code
            out = envelope(false, f.message!!, f.data).toByteArray()
        } catch (e: Exception) {
            code = 400
            out = envelope(false, "Requête invalide : ${e.message}", null).toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun envelope(ok: Boolean, message: String, data: JsonElement?) = gson.toJson(JsonObject().apply {
        addProperty("success", ok); addProperty("message", message); add("data", data ?: JsonNull.INSTANCE)
    })

    private fun session(ex: HttpExchange, role: String): JsonObject {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (r, id) = tokens[token]?.takeIf { it.first == role } ?: throw Fail(401, "Unauthenticated.")
        return (if (r == "driver") driver(id) else list("supervisors").firstOrNull { it.int("id") == id }) ?: throw Fail(401, "Unauthenticated.")
    }

    private fun issue(role: String, id: Int) = UUID.randomUUID().toString().also { tokens[it] = role to id }

    private fun supervisorView(s: JsonObject) = s.deepCopy().apply { remove("login"); remove("password") }

    private fun route(ex: HttpExchange, method: String, path: String, query: Map<String, String>, body: JsonObject, form: Map<String, ByteArray>): Pair<String?, JsonElement?> {
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server.address.port}"
        val appVersion = ex.requestHeaders.getFirst("X-App-Version")
        val min = db.getAsJsonObject("version").str("min_version")
        if (path != "app/version" && appVersion != null && min != null && older(appVersion, min)) {
            throw Fail(426, "Cette version de l'application n'est plus acceptée. Installez la dernière version.",
                JsonObject().apply { addProperty("download_url", version(host).str("download_url")) })
        }
        val seg = path.trim('/').split('/')
        fun login(pool: String): JsonObject {
            val user = list(pool).firstOrNull { it.str("login") == body.str("login")?.trim() }
            if (user == null || user.str("password") != body.str("password")) throw Fail(422, "Identifiant ou mot de passe incorrect.")
            return user
        }
        when {
            method == "GET" && path == "app/version" -> return null to version(host)
            method == "POST" && path == "app/login" -> {
                list("drivers").firstOrNull { it.str("login") == body.str("login")?.trim() }?.let {
                    val me = login("drivers")
                    return "Bienvenue ${me.str("name")}." to JsonObject().apply {
                        addProperty("mode", "driver"); addProperty("token", issue("driver", me.int("id")!!)); add("driver", profile(me))
                    }
                }
                val s = login("supervisors")
                return "Bienvenue ${s.str("name")}." to JsonObject().apply {
                    addProperty("mode", "supervisor"); addProperty("token", issue("supervisor", s.int("id")!!)); add("supervisor", supervisorView(s))
                }
            }
            method == "POST" && path == "driver/login" -> {
                val me = login("drivers")
                return null to JsonObject().apply { addProperty("token", issue("driver", me.int("id")!!)); add("driver", profile(me)) }
            }
            method == "POST" && path == "supervisor/login" -> {
                val s = login("supervisors")
                return null to JsonObject().apply { addProperty("token", issue("supervisor", s.int("id")!!)); add("supervisor", supervisorView(s)) }
            }
            seg[0] == "driver" -> return driverRoute(ex, method, seg.drop(1), query, body, form)
            seg[0] == "supervisor" -> return supervisorRoute(ex, method, seg.drop(1), query, body)
        }
        throw Fail(404, "Route inconnue : $method $path")
    }

    private fun driverRoute(ex: HttpExchange, method: String, seg: List<String>, query: Map<String, String>, body: JsonObject, form: Map<String, ByteArray>): Pair<String?, JsonElement?> {
        val me = session(ex, "driver")
        val id = me.int("id")
        val p = seg.joinToString("/")
        when {
            method == "POST" && p == "logout" -> {
                tokens.remove(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
                return null to null
            }
            method == "GET" && p == "me" -> return null to profile(me)
            method == "POST" && p == "push-token" -> { me.addProperty("push_token", body.str("token")); return null to null }
            method == "PUT" && p == "availability" -> {
                me.addProperty("is_available", body.bool("available"))
                setPosition(me, body.dbl("lat"), body.dbl("lng"))
                return (if (me.bool("is_available")) "Vous êtes en ligne." else "Vous êtes hors ligne.") to
                    JsonObject().apply { addProperty("is_available", me.bool("is_available")) }
            }
            method == "POST" && p == "position" -> {
                val pts = body.getAsJsonArray("points")?.map { it.asJsonObject }.orEmpty()
                if (!me.has("track")) me.add("track", JsonArray())
                pts.forEach { pt -> me.getAsJsonArray("track").add(pt) }
                pts.lastOrNull()?.let { last ->
                    me.addProperty("lat", last.dbl("lat")); me.addProperty("lng", last.dbl("lng"))
                    me.addProperty("speed", last.dbl("speed")); me.addProperty("battery", last.int("battery"))
                    me.addProperty("updated_at", last.str("recorded_at"))
                }
                return null to null
            }
            method == "GET" && p == "deliveries/available" ->
                return null to gson.toJsonTree(list("deliveries").filter { it.str("status") == "ouverte" }.map { driverView(it, me) })
            method == "GET" && p == "deliveries" -> {
                val statuses = when (query["scope"]) { "active" -> active; "history" -> setOf("livree", "echec"); else -> throw Fail(422, "Portée inconnue.") }
                return null to gson.toJsonTree(list("deliveries").filter { it.int("driver_id") == id && it.str("status") in statuses }.map { driverView(it, me) })
            }
            method == "GET" && seg.size == 2 && seg[0] == "deliveries" -> return null to driverView(delivery(seg[1].toInt()), me)
            method == "GET" && seg.size == 3 && seg[2] == "route" -> {
                val d = delivery(seg[1].toInt())
                val pk = d.getAsJsonObject("pickup")
                val dest = d.getAsJsonObject("destination")
                val shape = points(me.dbl("lat") to me.dbl("lng"), pk.dbl("lat") to pk.dbl("lng"), dest.dbl("lat") to dest.dbl("lng"))
                val total = shape.zipWithNext { a, b -> km(a[0]!!, a[1]!!, b[0]!!, b[1]!!) }.sum()
                return null to JsonObject().apply { addProperty("eta_minutes", (total / 25.0 * 60).roundToInt()); add("shape", gson.toJsonTree(shape)) }
            }
            method == "POST" && seg.size == 3 && seg[0] == "deliveries" -> return null to driverView(act(me, seg[1].toInt(), seg[2], body, form), me)
            method == "GET" && p == "earnings" -> return null to earnings(me, query["period"] ?: "week")
            method == "GET" && p == "messages" -> {
                val mine = list("messages").filter { it.int("driver_id") == id }
                val view = gson.toJsonTree(mine.map { it.deepCopy().apply { remove("driver_id") } })
                mine.filter { it.str("direction") == "to_driver" && it.str("read_at") == null }.forEach { it.addProperty("read_at", now()) }
                return null to view
            }
            method == "POST" && p == "messages" -> {
                val text = body.str("body")?.trim().orEmpty()
                if (text.length < 2) throw Fail(422, "Message trop court.")
                val ref = body.int("delivery_id")?.let { delivery(it).str("reference") }
                val m = JsonObject().apply {
                    addProperty("id", nextId("messages")); addProperty("driver_id", id); addProperty("direction", "from_driver")
                    addProperty("body", text); addProperty("author", me.str("name")); addProperty("delivery", ref)
                    addProperty("created_at", now()); add("read_at", JsonNull.INSTANCE)
                }
                db.getAsJsonArray("messages").add(m)
                addAlert("message", "Message", "info", text, me, ref)
                return "Message envoyé." to m.deepCopy().apply { remove("driver_id") }
            }
            method == "POST" && p == "sos" -> {
                setPosition(me, body.dbl("lat"), body.dbl("lng"))
                val note = body.str("note")?.let { " — $it" } ?: ""
                addAlert("sos", "SOS", "critical", "SOS ${body.str("kind")}$note", me, null)
                return "Alerte envoyée à la logistique." to null
            }
            method == "GET" && p == "map" -> return null to JsonObject().apply { add("showrooms", db.getAsJsonArray("showrooms")) }
        }
        throw Fail(404, "Route inconnue : $method driver/$p")
    }

    private fun supervisorRoute(ex: HttpExchange, method: String, seg: List<String>, query: Map<String, String>, body: JsonObject): Pair<String?, JsonElement?> {
        val me = session(ex, "supervisor")
        val p = seg.joinToString("/")
        fun mine(d: JsonObject) = me.str("scope") == "all" || d.str("showroom") == me.str("showroom")
        when {
            method == "POST" && p == "logout" -> {
                tokens.remove(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
                return null to null
            }
            method == "GET" && p == "me" -> return null to supervisorView(me)
            method == "POST" && p == "push-token" -> { me.addProperty("push_token", body.str("token")); return null to null }
            method == "GET" && p == "deliveries" -> {
                val pool = when (query["scope"]) { "pool" -> true; "today" -> false; else -> throw Fail(422, "Portée inconnue.") }
                return null to gson.toJsonTree(list("deliveries").filter { mine(it) && (it.str("status") == "ouverte") == pool }.map { svView(it) })
            }
            method == "GET" && seg.size == 2 && seg[0] == "deliveries" -> return null to svView(delivery(seg[1].toInt()))
            method == "GET" && seg.size == 3 && seg[2] == "route" -> {
                val d = delivery(seg[1].toInt())
                val pk = d.getAsJsonObject("pickup")
                val dest = d.getAsJsonObject("destination")
                val started = d.str("started_at")
                val track = driver(d.int("driver_id"))?.getAsJsonArray("track")?.map { it.asJsonObject }.orEmpty()
                    .filter { started != null && (it.str("recorded_at") ?: "") >= started }
                return null to JsonObject().apply {
                    addProperty("eta_minutes", svView(d).int("eta_minutes"))
                    add("planned", gson.toJsonTree(points(pk.dbl("lat") to pk.dbl("lng"), dest.dbl("lat") to dest.dbl("lng"))))
                    add("actual", gson.toJsonTree(track.map { listOf(it.dbl("lat"), it.dbl("lng")) }))
                }
            }
            method == "POST" && seg.size == 3 && seg[0] == "deliveries" -> {
                if (!me.bool("can_assign")) throw Fail(403, "Vous n'avez pas le droit d'affecter les livraisons.")
                val d = delivery(seg[1].toInt())
                when (seg[2]) {
                    "assign" -> {
                        if (d.str("status") !in setOf("ouverte", "planifiee", "a_planifier", "affectee")) throw Fail(422, "Cette livraison ne peut plus être affectée.")
                        val dr = driver(body.int("driver_id")) ?: throw Fail(422, "Livreur introuvable.")
                        d.addProperty("driver_id", dr.int("id"))
                        move(d, "affectee", "assign", dr.str("name"), "assigned_at")
                        return "Livraison affectée à ${dr.str("name")}." to svView(d)
                    }
                    "close-pool" -> {
                        if (d.str("status") != "ouverte") throw Fail(422, "Cette livraison n'est pas dans le pool.")
                        move(d, "a_planifier", "close_pool")
                        return "Livraison retirée du pool." to svView(d)
                    }
                }
            }
            method == "GET" && p == "fleet" -> return null to gson.toJsonTree(fleet())
            method == "GET" && p == "alerts" ->
                return null to gson.toJsonTree(list("alerts").filter { it.str("status") == "open" }.sortedByDescending { it.int("id") }.map { it.deepCopy().apply { remove("driver_id") } })
            method == "POST" && seg.size == 3 && seg[0] == "alerts" -> {
                val a = list("alerts").firstOrNull { it.int("id") == seg[1].toInt() } ?: throw Fail(404, "Alerte introuvable.")
                when (seg[2]) {
                    "acknowledge" -> { a.addProperty("status", "acknowledged"); return "Alerte prise en compte." to null }
                    "reply" -> {
                        val text = body.str("body")?.trim().orEmpty()
                        if (text.length < 2) throw Fail(422, "Message trop court.")
                        val driverId = a.int("driver_id") ?: throw Fail(422, "Cette alerte n'a pas de livreur.")
                        db.getAsJsonArray("messages").add(JsonObject().apply {
                            addProperty("id", nextId("messages")); addProperty("driver_id", driverId); addProperty("direction", "to_driver")
                            addProperty("body", text); addProperty("author", me.str("name")); addProperty("delivery", a.str("delivery"))
                            addProperty("created_at", now()); add("read_at", JsonNull.INSTANCE)
                        })
                        a.addProperty("status", "acknowledged")
                        return "Réponse envoyée." to null
                    }
                }
            }
        }
        throw Fail(404, "Route inconnue : $method supervisor/$p")
    }
}
