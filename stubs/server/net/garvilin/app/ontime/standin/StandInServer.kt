// Stand-in for the app's own server, which can't be had here: a small in-memory server on
// 127.0.0.1 that takes the form posts of the clients in model/net and answers from its state
// (users keyed by their serial, profiles, bookmarks, favorites, blocks, reports, messages, coins and
// tickets, footprints, information, bonuses) seeded from seed.json beside this file.
package net.garvilin.app.ontime.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Base64
import java.util.Date
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(seedFile: File = File("stubs/server/seed.json")) {

    class User(val id: Long, var serial: String) {
        var target = "OT%06d".format(id)
        var nickname = ""
        var sex = 0
        var birthday = ""
        var pref = 0
        var city = 0
        var comment = ""
        var registered = false
        var purchaser = false
        var active = true
        var msgPush = true
        var token = ""
        var coins = 0
        val tickets = HashMap<Int, Int>()
        var photo = ByteArray(0)
        val appeal = HashMap<Int, Int>()
        val bookmarks = HashSet<Long>()
        val favorites = HashSet<Long>()
        val blocks = HashSet<Long>()
        val visitors = LinkedHashMap<Long, String>()
        var pendingRegBonus = 0
        var birthBonusYear = 0
        var loginBonusDate = ""
        var infoSeen = 0
    }

    class Message(val id: Long, val from: Long, val to: Long, val text: String?, val image: ByteArray?, val time: String) {
        var unread = true
        var unmasked = false
    }

    val seed = JSONObject(seedFile.readText(Charsets.UTF_8))
    val users = LinkedHashMap<Long, User>()
    val messages = ArrayList<Message>()
    val reports = ArrayList<Triple<Long, Long, String>>()
    val purchases = HashSet<String>()
    val errors = ArrayList<String>()
    var maintenance = false

    private val system = seed.getJSONObject("system")
    private val costs = seed.getJSONObject("costs")
    private val prefectures = seed.getJSONObject("prefectures")
    private var nextId = 1L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        val list = seed.getJSONArray("users")
        for (i in 0 until list.length()) list.getJSONObject(i).let { s ->
            newUser("seed-$i").apply {
                nickname = s.getString("nickname"); sex = s.getInt("sex"); birthday = s.getString("birthday")
                pref = s.getInt("pref"); city = s.getInt("city"); comment = s.getString("comment"); registered = true
                photo = jpeg(Color.decode(s.getString("color")))
                s.getJSONObject("appeal").let { a -> a.keys().forEach { appeal[it.toInt()] = a.getInt(it) } }
            }
        }
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): StandInServer = apply { server.start() }
    fun stop() = server.stop(0)

    fun userBySerial(serial: String) = users.values.first { it.serial == serial }
    fun seededUser(nickname: String) = users.values.first { it.nickname == nickname }

    private fun newUser(serial: String) = User(nextId++, serial).also { users[it.id] = it }

    private fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = try {
            synchronized(this) { answer(exchange.requestURI.path, form) }
        } catch (e: Exception) {
            error("不正なリクエストです: ${e.message}")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ok(vararg pairs: Pair<String, Any?>) = JSONObject().put("status", 0).apply { pairs.forEach { put(it.first, it.second) } }
    private fun error(message: String) = JSONObject().put("status", 1).put("error_message", message)

    private fun answer(path: String, form: Map<String, String>): Any {
        if (path == "/initial") return initial(form.getValue("user_serial"))
        if (path == "/purchase/loadItemSku") return JSONArray(seed.getJSONObject("items").keys().asSequence().toList())
        val me = users[form["user_id"]?.toLong()] ?: return error("ユーザーが見つかりません")
        val target = form["target_id"]?.toLong()?.let { users[it] }
        return when (path) {
            "/updateToken" -> ok().also { me.token = form.getValue("token") }
            "/main" -> main(me, form["is_login"] == "1")
            "/register", "/modelChange" -> ok("year" to years(), "prefecture" to options(prefectures) { it.getString("name") }, "comment" to "はじめまして。よろしくお願いします。")
            "/register/city" -> ok("city" to prefectures.getJSONObject(form.getValue("pref")).getJSONObject("cities"))
            "/register/regist" -> register(me, form)
            "/modelChange/request" -> modelChange(me, form)
            "/search" -> search(me, form)
            "/search/detail" -> ok("area" to seed.getJSONObject("areas"), "appeal_list" to seed.getJSONArray("appeal"))
            "/page/mypage", "/page/help", "/page/rule" -> ok("page_code" to page(path.substringAfterLast("/"), me))
            "/page/coin" -> ok("page_code" to page("coin", me), "purchase_rate" to 5)
            "/purchase/addPoint" -> addPoint(me, form)
            "/purchase/error", "/purchase/innerError" -> ok().also { errors.add("$path ${form.toSortedMap()}") }
            "/information" -> information(me)
            "/function/messagePush" -> ok().also { me.msgPush = form["msg_push_active"] == "1" }
            "/footprint" -> footprint(me, form["already"].orEmpty(), false)
            "/footprint/difference" -> footprint(me, form["already"].orEmpty(), true)
            "/message/logImage", "/message/browseImage" -> image(me, form.getValue("msg_id").toLong(), path.endsWith("browseImage"))
            else -> withTarget(path, me, target ?: return error("相手が見つかりません"), form)
        }
    }

    private fun withTarget(path: String, me: User, target: User, form: Map<String, String>): JSONObject = when (path) {
        "/browseProfile" -> browse(me, target)
        "/browseProfile/consume" -> charge(me, 4, "browse").let { (short, _) -> if (short) error("コインが不足しています") else ok() }
        "/browseProfile/bookmark/add" -> ok().also { me.bookmarks.add(target.id) }
        "/browseProfile/bookmark/release" -> ok().also { me.bookmarks.remove(target.id) }
        "/browseProfile/favorite/add" -> charge(me, 3, "favorite").let { (short, ticket) ->
            if (!short) me.favorites.add(target.id)
            ok("point_short" to short, "use_ticket" to ticket)
        }
        "/browseProfile/favorite/release" -> ok().also { me.favorites.remove(target.id) }
        "/personalSetting" -> ok("is_block" to (target.id in me.blocks))
        "/block/add" -> ok().also { me.blocks.add(target.id) }
        "/block/release" -> ok().also { me.blocks.remove(target.id) }
        "/personalSetting/snitch" -> form.getValue("snitch_body").let { text ->
            if (text.length > system.getInt("snitch_length")) ok("report" to "通報内容が長すぎます")
            else ok("report" to "").also { reports.add(Triple(me.id, target.id, text)) }
        }
        "/message", "/message/defaultExcludeImage" -> thread(me, target, form["msg_loaded_image"]?.split(",")?.filter { it.isNotEmpty() }?.map { it.toLong() })
        "/message/send" -> send(me, target, form)
        "/message/unmask" -> {
            val message = messages.first { it.id == form.getValue("msg_id").toLong() && it.to == me.id }
            charge(me, 2, "unmask").let { (short, ticket) ->
                if (!short) message.unmasked = true
                ok("point_short" to short, "use_ticket" to ticket)
            }
        }
        else -> error("不明なパスです: $path")
    }

    private fun initial(serial: String): JSONObject {
        val me = users.values.firstOrNull { it.serial == serial } ?: newUser(serial).apply { coins = seed.getInt("new_user_coins") }
        return ok("myself" to JSONObject().put("user_id", me.id).put("target", me.target).put("nickname", me.nickname)
            .put("user_serial", me.serial).put("token", me.token).put("sex", me.sex).put("registered", me.registered)
            .put("purchaser", me.purchaser).put("active", me.active).put("push", true).put("msg_push", me.msgPush)
            .put("city_display", true).put("maintenance", maintenance).put("token_refresh", me.token.isEmpty()),
            "system" to system)
    }

    private fun main(me: User, isLogin: Boolean): JSONObject {
        val bonus = seed.getJSONObject("bonus")
        val today = LocalDate.now()
        val result = ok("newer_info" to (seed.getJSONArray("information").length() - me.infoSeen).coerceAtLeast(0),
            "unread_count" to messages.count { it.to == me.id && it.unread })
        if (me.pendingRegBonus > 0) result.put("reg_bonus", me.pendingRegBonus).also { me.pendingRegBonus = 0 }
        if (me.birthday.endsWith("-%02d-%02d".format(today.monthValue, today.dayOfMonth)) && me.birthBonusYear != today.year) {
            me.birthBonusYear = today.year
            me.coins += bonus.getInt("birthday")
            result.put("birth_bonus", bonus.getInt("birthday"))
        }
        if (isLogin && me.loginBonusDate != today.toString()) {
            me.loginBonusDate = today.toString()
            val type = bonus.getInt("login_type")
            val value = bonus.getInt("login_value")
            if (type == 1) me.coins += value else me.tickets[type] = (me.tickets[type] ?: 0) + value
            result.put("login_bonus_type", type).put("login_bonus_value", value)
        }
        return result
    }

    private fun register(me: User, form: Map<String, String>): JSONObject {
        val name = form.getValue("nickname")
        val year = form.getValue("year").toInt()
        val birthday = LocalDate.of(year, form.getValue("month").toInt(), form.getValue("day").toInt())
        val reason = when {
            name.isBlank() || name.length > system.getInt("nickname_length") -> "ニックネームが正しくありません"
            birthday.plusYears(18).isAfter(LocalDate.now()) -> "18歳未満の方は登録できません"
            form.getValue("comment").length > system.getInt("comment_length") -> "自己紹介が長すぎます"
            else -> ""
        }
        if (reason.isEmpty() && !me.registered) {
            me.nickname = name; me.sex = form.getValue("sex").toInt(); me.birthday = birthday.toString()
            me.pref = form.getValue("pref").toInt(); me.city = form.getValue("city").toInt(); me.comment = form.getValue("comment")
            me.registered = true
            me.photo = jpeg(Color.LIGHT_GRAY)
            me.pendingRegBonus = seed.getJSONObject("bonus").getInt("registration")
            me.coins += me.pendingRegBonus
            // seeded users who greet newcomers leave a footprint
            users.values.filter { it.serial.startsWith("seed-") && seedOf(it).optBoolean("visits_new") }.forEach { me.visitors[it.id] = now() }
        }
        return ok("message" to reason)
    }

    private fun modelChange(me: User, form: Map<String, String>): JSONObject {
        val old = users.values.firstOrNull {
            it.registered && it.id != me.id && it.target == form.getValue("old_user_id") &&
                it.nickname == form.getValue("nickname") && it.birthday == form.getValue("birthday")
        } ?: return ok("message" to "一致するアカウントが見つかりません")
        old.serial = me.serial
        users.remove(me.id)
        return ok("message" to "")
    }

    private fun browse(me: User, target: User): JSONObject {
        target.visitors.remove(me.id)
        target.visitors[me.id] = now()
        val appeal = JSONArray()
        seed.getJSONArray("appeal").let { list ->
            for (i in 0 until list.length()) list.getJSONObject(i).let { category ->
                val value = target.appeal[category.getInt("category")]
                appeal.put(JSONObject().put("is_set", value != null).put("label", category.getString("label"))
                    .put("value", value?.let { category.getJSONObject("items").getString(it.toString()) } ?: ""))
            }
        }
        return ok("profile_id" to target.id, "profile_name" to target.nickname, "profile_photo" to base64(target.photo),
            "profile_pref" to prefName(target), "profile_city" to cityName(target), "profile_age" to age(target),
            "profile_sex" to target.sex, "profile_comment" to target.comment, "is_bookmark" to (target.id in me.bookmarks),
            "is_favorite" to (target.id in me.favorites), "appeal_list" to appeal)
    }

    // registered, active users other than me and those I blocked, that meet each condition given (-1: any)
    private fun search(me: User, form: Map<String, String>): JSONObject {
        fun wanted(key: String) = form[key]?.toInt() ?: -1
        fun meets(key: String, value: Int?) = wanted(key) == -1 || wanted(key) == value
        val appeal = form["appeal"].orEmpty().split(",").filter { it.isNotEmpty() }.map { it.substringBefore(":").toInt() to it.substringAfter(":").toInt() }
        val list = JSONArray()
        users.values.filter { user ->
            user.registered && user.active && user.id != me.id && user.id !in me.blocks &&
                (wanted("age_from") == -1 || age(user) >= wanted("age_from")) && (wanted("age_to") == -1 || age(user) <= wanted("age_to")) &&
                meets("area", prefectures.optJSONObject(user.pref.toString())?.getInt("area")) && meets("sex", user.sex) &&
                meets("photo", if (user.photo.isEmpty()) 0 else 1) && appeal.all { (category, value) -> value == -1 || user.appeal[category] == value }
        }.forEach { user ->
            list.put(JSONObject().put("search_id", user.id).put("search_name", user.nickname).put("search_photo", base64(user.photo))
                .put("search_pref", prefName(user)).put("search_city", cityName(user)).put("search_age", age(user))
                .put("search_sex", user.sex).put("search_comment", user.comment))
        }
        return ok("search_list" to list)
    }

    private fun footprint(me: User, already: String, difference: Boolean): JSONObject {
        val shown = already.split(",").filter { it.isNotEmpty() }.map { it.toLong() }
        val valid = me.visitors.entries.reversed().filter { users[it.key]?.active == true && it.key !in me.blocks }
        val order = JSONArray().apply { valid.forEach { put(JSONObject().put("footprint_id", it.key).put("footprint_time", it.value)) } }
        val list = JSONArray()
        valid.withIndex().filter { it.value.key !in shown }.let { if (difference) it else it.take(10) }.forEach { (position, entry) ->
            val user = users.getValue(entry.key)
            list.put(JSONObject().put("footprint_id", user.id).put("footprint_name", user.nickname).put("footprint_photo", base64(user.photo))
                .put("footprint_pref", prefName(user)).put("footprint_city", cityName(user)).put("footprint_age", age(user))
                .put("footprint_sex", user.sex).put("footprint_comment", user.comment).put("footprint_time", entry.value).put("position", position))
        }
        val illegal = JSONArray(shown.filter { id -> valid.none { it.key == id } })
        return ok("footprint_list" to list, "order_list" to order, "illegal_list" to illegal)
    }

    private fun thread(me: User, target: User, loaded: List<Long>?): JSONObject {
        val list = JSONArray()
        messages.filter { (it.from == me.id && it.to == target.id) || (it.from == target.id && it.to == me.id) }.forEach { m ->
            val mine = m.from == me.id
            val delayed = m.image != null && loaded != null && m.id !in loaded
            list.put(JSONObject().put("msg_id", m.id).put("is_mine", mine).put("is_text", m.text != null).put("is_unread", m.unread)
                .put("is_browsable", m.image != null && (mine || m.unmasked)).put("is_deleted", false).put("is_delay_load", delayed)
                .put("msg_time", m.time).put("msg_data", m.text ?: if (loaded == null) base64(logImage(me, m)) else ""))
            if (!mine) m.unread = false
        }
        return ok("target_name" to target.nickname, "target_photo" to base64(target.photo), "msg_list" to list)
    }

    private fun send(me: User, target: User, form: Map<String, String>): JSONObject {
        if (me.id in target.blocks) return error("このユーザーには送信できません")
        val (short, ticket) = charge(me, 2, "send")
        if (!short) {
            val data = form.getValue("send_data")
            val image = form["msg_kind"] == "2"
            messages.add(Message(nextId++, me.id, target.id, if (image) null else data, if (image) Base64.getDecoder().decode(data) else null, now()))
        }
        return ok("point_short" to short, "use_ticket" to ticket)
    }

    private fun image(me: User, id: Long, origin: Boolean): JSONObject {
        val m = messages.firstOrNull { it.id == id && it.image != null && (it.from == me.id || it.to == me.id) } ?: return error("画像がありません")
        if (!origin) return ok("image_log" to base64(logImage(me, m)))
        if (m.from != me.id && !m.unmasked) return error("画像を表示できません")
        return ok("image_origin" to base64(m.image!!))
    }

    private fun addPoint(me: User, form: Map<String, String>): JSONObject {
        val token = form.getValue("purchase_token")
        val item = seed.getJSONObject("items").optJSONObject(form.getValue("target_item")) ?: return error("商品が見つかりません")
        if (!purchases.add(token)) return error("購入済みです")
        me.coins += item.getInt("coins")
        me.purchaser = true
        return ok("purchase_price" to item.getInt("price"), "added_point" to item.getInt("coins"))
    }

    private fun information(me: User): JSONObject {
        val list = seed.getJSONArray("information")
        me.infoSeen = list.length()
        return ok("info_list" to JSONArray().apply {
            for (i in list.length() - 1 downTo 0) list.getJSONObject(i).let {
                put(JSONObject().put("info_time", it.getString("time")).put("info_title", it.getString("title")).put("info_body", it.getString("body")))
            }
        })
    }

    // a free ticket of its kind first, else coins; (coins short, ticket used)
    private fun charge(me: User, ticketKind: Int, cost: String): Pair<Boolean, Boolean> {
        if ((me.tickets[ticketKind] ?: 0) > 0) {
            me.tickets[ticketKind] = me.tickets.getValue(ticketKind) - 1
            return Pair(false, true)
        }
        val price = costs.getInt(cost)
        if (me.coins < price) return Pair(true, false)
        me.coins -= price
        return Pair(false, false)
    }

    private fun page(name: String, me: User): String {
        val items = seed.getJSONObject("items").keys().asSequence().joinToString("") {
            "<p><button onclick=\"OnTimeBridge.purchaseOf('$it')\">$it</button></p>"
        }
        return seed.getJSONObject("pages").getString(name).replace("{nickname}", me.nickname).replace("{target}", me.target)
            .replace("{coins}", me.coins.toString()).replace("{items}", items)
    }

    private fun years() = JSONObject().apply { for (y in LocalDate.now().year - 18 downTo LocalDate.now().year - 80) put(y.toString(), "${y}年") }
    private fun options(source: JSONObject, text: (JSONObject) -> String) =
        JSONObject().apply { source.keys().forEach { put(it, text(source.getJSONObject(it))) } }
    private fun prefName(user: User) = prefectures.optJSONObject(user.pref.toString())?.getString("name") ?: ""
    private fun cityName(user: User) = prefectures.optJSONObject(user.pref.toString())?.getJSONObject("cities")?.optString(user.city.toString()) ?: ""
    private fun age(user: User) = if (user.birthday.isEmpty()) 0 else LocalDate.parse(user.birthday).until(LocalDate.now()).years
    private fun seedOf(user: User) = seed.getJSONArray("users").getJSONObject(user.serial.removePrefix("seed-").toInt())
    private fun now() = SimpleDateFormat("yyyy/MM/dd HH:mm").format(Date())
    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    // the small image of a thread: a target's masked image is a grey square until unmasked
    private fun logImage(me: User, m: Message) = if (m.from == me.id || m.unmasked) m.image!! else jpeg(Color.GRAY)

    private fun jpeg(color: Color): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
