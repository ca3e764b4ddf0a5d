// Replacement for the app's backend, which can't be had: the seed data (stubs/server/seed.json)
// and the rules behind every Api call, computed from in-memory state per user.
package standin.server

import com.google.gson.Gson
import com.valrobex.wangzhelibao.Constants
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.random.Random

class Seed {
    class NewUser { var gold = 0; var liveness = 0; var nick_prefix = ""; var first_id = 1 }
    class Rewards {
        var see_video = 0; var share = 0; var shares_per_day = 0; var bind_mobile = 0
        var allow_push = 0; var hold_liveness = 0; var rush_consolation = 0
    }
    class Goods {
        var id = 0; var name = ""; var img_url = ""; var original_price = 0; var discount_price = 0; var count = 0
    }
    class Category { var id = 0; var name = ""; var goods: List<Goods> = listOf() }
    class RushItem { var id = 0; var name = ""; var img_url = ""; var discount_price = 0 }
    class RushSession { var start_offset = 0L; var commodity: List<RushItem> = listOf() }
    class Prize { var describe = ""; var img_url = ""; var gold = 0 }
    class Article {
        var article_id = 0; var category_id = 0; var title = ""; var cover_img = ""; var read_count = 0
        var goldcoin = 0; var content = ""
    }
    class Named { var id = 0; var name = "" }
    class Contact { var id = 0; var name = ""; var number = ""; var time = "" }
    class Task { var id = 0; var name = ""; var describe = ""; var img_url = ""; var show_award = 0 }
    class Tasks { var first: List<Task> = listOf(); var daily: List<Task> = listOf() }
    class Hot(var name: String = "", var count: Int = 0)
    class Converted(var user_nick: String = "", var operate_gold: Int = 0)
    class Document { var title = ""; var body = "" }

    var new_user = NewUser()
    var rewards = Rewards()
    var sign_awards: List<Int> = listOf()
    var categories: List<Category> = listOf()
    var rush_sessions: List<RushSession> = listOf()
    var prizes: List<Prize> = listOf()
    var article_categories: List<Named> = listOf()
    var articles: List<Article> = listOf()
    var contacts: List<Contact> = listOf()
    var tasks = Tasks()
    var hot_searches: List<Hot> = listOf()
    var liveness_exchanges: List<Converted> = listOf()
    var share_path = ""
    var share_page = Document()
    var documents: Map<String, Document> = mapOf()

    companion object {
        /** Reads the seed file (system property standin.seed, else stubs/server/seed.json) for the given base url. */
        fun load(base: String): Seed {
            val text = File(System.getProperty("standin.seed") ?: "stubs/server/seed.json").readText()
            return Gson().fromJson(text.replace("{base}", base), Seed::class.java)
        }
    }
}

class User(val id: Int, val unique: String, var nick: String, var avatar: String, var gold: Int, var liveness: Int) {
    var mobile = ""
    var allowPush = 0
    var signHistory = 0                    // consecutive days up to the last sign-in
    var signLast = 0L                      // unix seconds of the last sign-in, 0 if never
    val draws = mutableListOf<Long>()      // times (ms) of lottery draws
    val videos = mutableListOf<Long>()     // times of rewarded videos
    val shares = mutableListOf<Long>()     // times of rewarded shares
    val reads = mutableListOf<Pair<Int, Long>>()      // article id, time
    val rushClicks = mutableListOf<Pair<Int, Long>>() // commodity id, time
    val collected = mutableMapOf<Int, Long>()         // free-page business id -> time of last collect
    val codes = mutableMapOf<String, String>()        // mobile -> code sent
}

class Record(val id: Int, val userId: Int, val goods: Seed.Goods, val price: Int, val time: Long)

/** A refused call: answered with this code and message (HTTP status stays 200). */
class Refuse(val code: Int, msg: String) : Exception(msg)

class Reply(val code: Int, val msg: String, val data: Any? = null)

class Backend(private val seed: Seed, val base: String) {
    private val zone get() = ZoneId.systemDefault()
    /**
     * All users, purchase records, search counts and feedback live only in this object's memory.
     * Each server start builds a new Backend, so every start begins again from the seed file.
     */
    private val users = mutableMapOf<Int, User>()
    private val byUnique = mutableMapOf<String, User>()
    private var nextUserId = seed.new_user.first_id
    private val records = mutableListOf<Record>()
    private val hot = seed.hot_searches.toMutableList()
    private val converted = seed.liveness_exchanges.toMutableList()
    private val feedback = mutableListOf<Map<String, String>>()
    val uploads: MutableList<ByteArray> = java.util.Collections.synchronizedList(mutableListOf())

    /** Answers whose bean types `code` as a String; all others carry an Int. */
    val stringCoded = setOf(
        Constants.CONVERT, Constants.EXCHANGE, Constants.COLLECT, Constants.RE_NICK, Constants.SEND_CODE,
        Constants.BINDMOBILE, Constants.ALLOWPUSH, Constants.LOGOUT, Constants.FEEDBACK, Constants.SEEVIDEO,
        Constants.SHARE, "share/url"
    )
    val getPaths = setOf(
        "category/list", "goods/hot_history", "liveness/exchange_list", "contact/list", "task/list",
        "rush/list", "lottery/prizes", "article/category", "share/url"
    )
    val postKeys = setOf(
        Constants.VISITOR, Constants.GOODS_LIST, Constants.SEARCH, Constants.SIGNLIST, Constants.CLICKSIGN,
        Constants.CONVERT, Constants.NOWHAVE, Constants.EXCHANGE, Constants.NOWHOLD, Constants.COLLECT,
        Constants.BUY_RECORD, Constants.RE_NICK, Constants.SEND_CODE, Constants.BINDMOBILE, Constants.ALLOWPUSH,
        Constants.LOGOUT, Constants.FEEDBACK, Constants.CLICKRUSH, Constants.LOTTERY, Constants.SEEVIDEO,
        Constants.ARTICLELISTS, Constants.READING, Constants.SHARE
    )

    /** The JSON object of an answer: code typed as the bean of [key] expects, msg, data. */
    @Synchronized
    fun answer(key: String, form: Map<String, String>): Map<String, Any?> {
        val r = try { handle(key, form) } catch (e: Refuse) { Reply(e.code, e.message!!) }
        return mapOf("code" to (if (key in stringCoded) r.code.toString() else r.code), "msg" to r.msg, "data" to r.data)
    }

    private fun Map<String, String>.int(k: String) = this[k]?.trim()?.toIntOrNull() ?: throw Refuse(400, "参数错误：$k")
    private fun user(f: Map<String, String>) = users[f.int("user_id")] ?: throw Refuse(404, "用户不存在，请重新登录")
    private fun <T> List<T>.page(f: Map<String, String>): List<T> {
        val size = f["size"]?.toIntOrNull() ?: 10
        return drop(((f["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * size).take(size)
    }
    private fun isToday(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate() == LocalDate.now(zone)
    private fun List<Long>.today() = count { isToday(it) }
    private fun collectedToday(u: User, business: Int) = u.collected[business]?.let { isToday(it) } == true
    private val allGoods get() = seed.categories.flatMap { it.goods }
    private fun now() = System.currentTimeMillis()

    /** Consecutive sign-in days still standing: kept when the last sign-in was today or yesterday. */
    private fun streak(u: User): Int {
        if (u.signLast == 0L) return 0
        val last = Instant.ofEpochSecond(u.signLast).atZone(zone).toLocalDate()
        return if (!last.isBefore(LocalDate.now(zone).minusDays(1))) u.signHistory else 0
    }

    /** Which free-page items are done today: sign, draw, share, article, first and second video. */
    private fun done(u: User, business: Int) = when (business) {
        Constants.sign_business -> u.signLast > 0 && isToday(u.signLast * 1000)
        Constants.lottery_business -> u.draws.today() > 0
        Constants.share_business -> u.shares.today() > 0
        Constants.strategy_business -> u.reads.map { it.second }.today() > 0
        Constants.vdo_one_business -> u.videos.today() >= 1
        Constants.vdo_two_business -> u.videos.today() >= 2
        else -> throw Refuse(400, "未知的领取项目")
    }

    private fun userData(u: User) = mapOf(
        "user_id" to u.id, "user_unique" to u.unique, "user_nick" to u.nick, "user_avatar" to u.avatar,
        "user_mobile" to u.mobile, "user_open_id" to "", "user_usable_goldcoin" to u.gold,
        "user_usable_active" to u.liveness, "user_allow_push" to u.allowPush
    )

    private fun handle(key: String, f: Map<String, String>): Reply = when (key) {
        "category/list" -> Reply(200, "成功", mapOf("list" to seed.categories.map { mapOf("id" to it.id, "name" to it.name) }))
        "goods/hot_history" -> Reply(200, "成功", hot.sortedByDescending { it.count }.take(10))
        "liveness/exchange_list" -> Reply(200, "成功", converted.take(30))
        "contact/list" -> Reply(200, "成功", seed.contacts)
        "task/list" -> Reply(200, "成功", seed.tasks)
        "lottery/prizes" -> Reply(200, "成功", mapOf("list" to seed.prizes.map { mapOf("describe" to it.describe, "img_url" to it.img_url) }))
        "article/category" -> Reply(200, "成功", seed.article_categories)
        "share/url" -> Reply(200, "成功", mapOf("down_url" to base + seed.share_path))
        "rush/list" -> {
            val midnight = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond()
            Reply(200, "成功", mapOf("nowTime" to now() / 1000, "list" to seed.rush_sessions.map {
                mapOf("start_time" to midnight + it.start_offset, "commodity" to it.commodity)
            }))
        }
        // Login needs only the device string. The same user_unique maps back to the same user
        // until a logout call removes it, and then the next visitor call makes a fresh user with
        // the next id.
        Constants.VISITOR -> {
            val unique = f["user_unique"].orEmpty().trim()
            if (unique.isEmpty()) throw Refuse(400, "缺少设备标识")
            val u = byUnique.getOrPut(unique) {
                val id = nextUserId++
                User(id, unique, seed.new_user.nick_prefix + id, "$base/img/avatar$id.png", seed.new_user.gold, seed.new_user.liveness)
                    .also { users[id] = it }
            }
            Reply(200, "登录成功", userData(u))
        }
        Constants.GOODS_LIST -> {
            val c = seed.categories.find { it.id == f.int("category_id") } ?: throw Refuse(404, "分类不存在")
            Reply(200, "成功", mapOf("total" to c.goods.size, "list" to c.goods.page(f)))
        }
        Constants.SEARCH -> {
            user(f)
            val name = f["search_name"].orEmpty().trim()
            val found = if (name.isEmpty()) listOf() else allGoods.filter { it.name.contains(name, ignoreCase = true) }
            if (found.isNotEmpty() && (f["page"]?.toIntOrNull() ?: 1) <= 1) {
                val h = hot.find { it.name == name } ?: Seed.Hot(name, 0).also { hot.add(it) }
                h.count++
            }
            Reply(200, "成功", mapOf("list" to found.page(f)))
        }
        Constants.SIGNLIST -> {
            val u = user(f)
            val s = streak(u)
            // The client shows award[history] as the next reward, so an unsigned day sends the streak
            // within the 7-day cycle (0..6) and a signed day the days done in the cycle (1..7).
            val history = if (done(u, Constants.sign_business)) (s - 1) % seed.sign_awards.size + 1 else s % seed.sign_awards.size
            Reply(200, "成功", mapOf(
                "now_server_time" to now() / 1000,
                "list" to mapOf("signin_last_time" to u.signLast, "signin_history" to history.toString()),
                "award" to seed.sign_awards.map { mapOf("award" to it) }
            ))
        }
        Constants.CLICKSIGN -> {
            val u = user(f)
            if (done(u, Constants.sign_business)) throw Refuse(400, "今天已经签过到了")
            val days = streak(u) + 1
            val award = seed.sign_awards[(days - 1) % seed.sign_awards.size]
            u.gold += award
            u.signHistory = days
            u.signLast = now() / 1000
            Reply(200, "签到成功，获得${award}金币")
        }
        Constants.CONVERT -> {
            val u = user(f)
            if (u.liveness < 10) throw Refuse(400, "活跃度达到10后才可以兑换金币")
            val gold = (u.liveness - u.liveness % 10) * Constants.LIVENESS_TO_GOLD
            u.gold += gold
            u.liveness %= 10
            converted.add(0, Seed.Converted(u.nick, gold))
            Reply(200, "兑换成功，获得${gold}金币")
        }
        Constants.NOWHAVE -> user(f).let { Reply(200, "成功", mapOf("usable_goldcoin" to it.gold, "usable_active" to it.liveness)) }
        Constants.EXCHANGE -> {
            val u = user(f)
            val g = allGoods.find { it.id == f.int("commodity_id") } ?: throw Refuse(404, "商品不存在")
            if (u.gold < g.original_price) throw Refuse(488, "金币不足，无法兑换${g.name}")
            u.gold -= g.original_price
            g.count++
            val r = Record(records.size + 1, u.id, g, g.original_price, now()).also { records.add(it) }
            Reply(200, "兑换成功", mapOf("url" to "$base/page/exchange?id=${r.id}"))
        }
        Constants.BUY_RECORD -> {
            val u = user(f)
            val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
            Reply(200, "成功", mapOf("list" to records.filter { it.userId == u.id }.reversed().page(f).map {
                mapOf("commodity_id" to it.goods.id, "commodity_name" to it.goods.name, "commodity_img" to it.goods.img_url,
                    "buy_price" to it.price, "create_time" to fmt.format(Instant.ofEpochMilli(it.time)))
            }))
        }
        Constants.NOWHOLD -> {
            val u = user(f)
            fun item(b: Int): Map<String, Int> {
                val got = collectedToday(u, b)
                // have != 0 hides a ball already collected today; able = 1 when it can be collected now.
                return mapOf("have" to if (got) 1 else 0, "able" to if (!got && done(u, b)) 1 else 0)
            }
            Reply(200, "成功", mapOf(
                "sign" to item(Constants.sign_business), "lottery" to item(Constants.lottery_business),
                "share" to item(Constants.share_business), "strategy" to item(Constants.strategy_business),
                "vdo_one" to item(Constants.vdo_one_business), "vdo_two" to item(Constants.vdo_two_business)
            ))
        }
        Constants.COLLECT -> {
            val u = user(f)
            val b = f.int("business")
            if (!done(u, b)) throw Refuse(400, "任务尚未完成")
            if (collectedToday(u, b)) throw Refuse(400, "今天已经领取过了")
            u.collected[b] = now()
            u.liveness += seed.rewards.hold_liveness
            Reply(200, "领取成功，活跃度+${seed.rewards.hold_liveness}")
        }
        Constants.SEEVIDEO -> {
            val u = user(f)
            u.gold += seed.rewards.see_video
            u.videos.add(now())
            Reply(200, "获得${seed.rewards.see_video}金币", mapOf("goldcoin" to seed.rewards.see_video))
        }
        Constants.SHARE -> {
            val u = user(f)
            if (u.shares.today() >= seed.rewards.shares_per_day) throw Refuse(400, "今天的分享次数已用完")
            u.gold += seed.rewards.share
            u.shares.add(now())
            Reply(200, "分享成功，获得${seed.rewards.share}金币", mapOf("goldcoin" to seed.rewards.share))
        }
        // Every click that passes the gold and liveness checks ends as a loss. No gold is charged,
        // no commodity is bought, and the user gains the consolation gold while the click is
        // logged.
        Constants.CLICKRUSH -> {
            val u = user(f)
            val c = seed.rush_sessions.flatMap { it.commodity }.find { it.id == f.int("commodity_id") } ?: throw Refuse(404, "商品不存在")
            if (u.gold < c.discount_price) throw Refuse(488, "金币不足")
            if (u.liveness < 20) throw Refuse(489, "活跃度不足20")
            u.rushClicks.add(c.id to now())
            u.gold += seed.rewards.rush_consolation
            Reply(200, "抢购失败，获得安慰金币", mapOf("goldcoin" to seed.rewards.rush_consolation))
        }
        Constants.LOTTERY -> {
            val u = user(f)
            val multiple = f.int("multiple")
            if (multiple !in 1..5) throw Refuse(400, "倍数只能是1到5")
            val cost = 100 * multiple
            if (u.gold < cost) throw Refuse(488, "金币不足")
            val index = Random.nextInt(seed.prizes.size)
            val win = seed.prizes[index].gold * multiple
            u.gold += win - cost
            u.draws.add(now())
            Reply(200, if (win > 0) "恭喜获得${win}金币" else "谢谢参与", mapOf("type" to index + 1, "goldcoin" to win, "afterwards" to u.gold))
        }
        Constants.ARTICLELISTS -> {
            val id = f.int("category_id")
            Reply(200, "成功", mapOf("list" to seed.articles.filter { it.category_id == id }.page(f).map {
                mapOf("article_id" to it.article_id, "title" to it.title, "cover_img" to it.cover_img, "read_count" to it.read_count)
            }))
        }
        Constants.READING -> {
            val u = user(f)
            val a = seed.articles.find { it.article_id == f.int("article_id") } ?: throw Refuse(404, "文章不存在")
            val gold = if (u.reads.none { it.first == a.article_id }) a.goldcoin else 0
            u.gold += gold
            u.reads.add(a.article_id to now())
            a.read_count++
            Reply(200, "成功", mapOf("title" to a.title, "content" to a.content, "goldcoin" to gold))
        }
        Constants.RE_NICK -> {
            val u = user(f)
            val nick = f["nick"].orEmpty().trim()
            if (nick.isEmpty()) throw Refuse(400, "昵称不可为空")
            u.nick = nick
            Reply(200, "修改成功", mapOf("user_nick" to nick))
        }
        Constants.SEND_CODE -> {
            val u = user(f)
            val mobile = f["mobile"].orEmpty().trim()
            if (!mobile.matches(Regex("1\\d{10}"))) throw Refuse(400, "手机号格式错误")
            val code = (1000 + Random.nextInt(9000)).toString()
            u.codes[mobile] = code
            // No SMS here: the message carries the code.
            Reply(200, "验证码已发送：$code")
        }
        Constants.BINDMOBILE -> {
            val u = user(f)
            val mobile = f["mobile"].orEmpty().trim()
            if (u.mobile.isNotEmpty()) throw Refuse(400, "已绑定手机号")
            if (u.codes[mobile] == null || u.codes[mobile] != f["code_key"]?.trim()) throw Refuse(400, "验证码错误")
            u.codes.remove(mobile)
            u.mobile = mobile
            u.gold += seed.rewards.bind_mobile
            Reply(200, "绑定成功，获得${seed.rewards.bind_mobile}金币", mapOf("goldcoin" to seed.rewards.bind_mobile))
        }
        Constants.ALLOWPUSH -> {
            val u = user(f)
            if (u.allowPush == 2) throw Refuse(400, "已经领取过推送奖励")
            u.allowPush = 2
            u.gold += seed.rewards.allow_push
            Reply(200, "开启推送成功，获得${seed.rewards.allow_push}金币", mapOf("goldcoin" to seed.rewards.allow_push))
        }
        Constants.LOGOUT -> {
            val u = user(f)
            // Cancels the account: the next visitor call from this device makes a new user.
            users.remove(u.id)
            byUnique.remove(u.unique)
            Reply(200, "账号已注销")
        }
        Constants.FEEDBACK -> {
            val u = user(f)
            if (f["content"].isNullOrBlank()) throw Refuse(400, "反馈内容不能为空")
            feedback.add(f + ("user_id" to u.id.toString()))
            Reply(200, "反馈成功，感谢您的建议")
        }
        else -> throw Refuse(404, "未知接口")
    }

    /** Stores an uploaded avatar image and answers its url (the upload names no user). */
    @Synchronized
    fun upload(bytes: ByteArray): Map<String, Any> {
        // Uploads are kept only in memory and numbered from 1 in arrival order. The url is not
        // written to any user, so user_avatar stays as it was.
        uploads.add(bytes)
        return mapOf("code" to 200, "msg" to "上传成功", "data" to mapOf("url" to "$base/upload/${uploads.size}"))
    }

    @Synchronized
    fun document(typeKey: String?) = seed.documents[typeKey]?.let { it.title to it.body }

    fun sharePage() = seed.share_page.title to seed.share_page.body

    @Synchronized
    fun exchangePage(id: Int?): Pair<String, String> {
        val r = records.find { it.id == id }
            ?: return "兑换说明" to "<p>兑换成功的商品将在24小时内发放，可在“我的-兑换记录”中查看。</p>"
        val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone).format(Instant.ofEpochMilli(r.time))
        return "兑换成功" to "<img src=\"${r.goods.img_url}\" width=\"96\"><p>商品：${r.goods.name}</p>" +
            "<p>消耗：${r.price}金币</p><p>时间：$time</p><p>订单号：${r.id}</p><p>商品将在24小时内发放。</p>"
    }
}
