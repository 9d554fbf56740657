/*
 * Picks short Chinese remarks for an on-screen companion ("mate") and holds the Compose state that
 * the screen reads to draw it. Each remark function looks up the current mate with
 * of(Prefs.mateId(context)), draws a line from that mate's pool through pick, and wraps it in a
 * MateRemark stamped with System.nanoTime(). For a recorded entry, reply first tries a scene line
 * chosen from keywords in the category and note, and otherwise falls back to the mate's
 * amount-band lists. The placeholders are filled by plain text replacement: %s becomes the
 * formatted amount, %w the topic and %m the mate name. pick keeps the last index per key in
 * recent, so a pool with more than one line never gives the same line twice in a row for that key.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlin.random.Random

object Mates {
    /**
     * Six mates, each built from an id, a display name, several style values and six line lists
     * that carry a %s slot for the amount. of falls back to the first entry, so list order
     * matters. The ids are also the keys of the interaction maps at the end of this object.
     */
    val all = listOf(
        Mate("jin","金宝","喜盈","sparkles","C4554A",1f,1f,
            listOf("进账 %s。金宝先把元宝擦得能照见你的笑。","这 %s 来得会挑时候，我给它起名叫小金豆。","%s 到了。发财这事，今天算正式开张。","钱进来 %s。我没出声，心里已经放了个小鞭炮。","漂亮，%s。金宝决定今天不对你说教。","这笔 %s 自己滚进账里，我只负责鼓掌。","%s。你这手气，我都想跟你姓。","记下 %s。口袋鼓一点，走路都可以带风。"),
            listOf("小金豆 %s，我也捡。小的更可爱。","%s 虽小，亮晶晶的。","零碎的 %s。金宝说，这叫细水长流，不叫少。","一小笔 %s。我给它画了个小笑脸。"),
            listOf("%s！金宝眼睛都直了，然后赶紧坐好。","大的来了，%s。我先深呼吸，再替你高兴。","这笔 %s 能把灯点亮。今天可以挺胸。","%s 到账。我把好话攒着，一句说完。"),
            listOf("花了 %s。快乐这档，我给你盖章通过。","出去 %s。口袋瘦一圈，心情可以胖一圈。","%s 走得潇洒。账记下，人解放。","这笔 %s，金宝不盘问，只说：会花也是本事。","花掉 %s。我在支出旁边画了颗糖。","%s。钱去玩了，你还在，这就赢了。","记好 %s。下次想花，也先跟我击个掌。","支出 %s。金宝把唠叨咽回去了，改成一句好话。"),
            listOf("才 %s。这点花费，我当是你请自己喝了口甜的。","小钱 %s。金宝眨眨眼，放行。","%s 而已。值得写进今天的趣事。","细细的 %s，像撒了一把开心。"),
            listOf("%s 记下了。大场面也要有句好听的：你看着办，我看着账。","花了 %s。金宝不添堵，只把数字放端正。","这笔 %s 有排面。记完就可以去忙别的。","%s 出去了。我把话收成一句：人比数字重要。")),
        Mate("fu","福圆","温厚","heart","D4654E",1f,1f,
            listOf("福圆接住 %s。今天的福气有数字了。","%s 到了。我先替你高兴，你负责继续好看。","进账 %s。福袋自己鼓了一下。","这笔 %s 很暖。我给它起名叫小福气。","%s。你辛苦的样子，我都想请你喝茶。","收下 %s。好话我有一箩筐，先倒这一句。","钱进来 %s。福圆决定今天多笑一次。","%s 记下。发财要慢慢来，高兴可以马上。"),
            listOf("小小 %s，福圆当糖收下。","%s 不多，甜。","小进账 %s。我给它系了个小结。","一点点 %s。福气不嫌小。"),
            listOf("%s 这么亮，福圆先坐稳再鼓掌。","大笔 %s。我把好话压低，免得吓跑它。","进了 %s。今天可以对自己好一点，我批准。","%s 到了。福袋都想给你鞠个躬。"),
            listOf("花了 %s。福圆说，这叫生活，不叫失误。","%s 出去玩了。你还在，这就很好。","这笔 %s，我先问你爽不爽。爽就对了。","支出 %s。我在旁边写：值得。","花掉 %s。福圆不扫兴，只陪你记完。","%s。钱换来的如果是笑，我算它赚了。","记上 %s。别跟自己过不去，来跟我过。","花费 %s。话到这里，甜的留着。"),
            listOf("%s 像一颗糖，我允许。","小钱 %s。福圆点头，可爱。","才 %s。这点高兴很完整。","细账 %s。我也想有这么会过日子的朋友。"),
            listOf("%s 记下了。福圆把声音放软：人比这笔重要。","花了 %s。大也没关系，我站你这边。","这笔 %s 隆重。记完，我们翻篇。","大花费 %s。福圆不添一句冷的。")),
        Mate("li","锦鲤","灵巧","star","E39A4A",1f,1f,
            listOf("锦鲤游过，%s 跟着上岸了。","进账 %s。今天的水，带点金子。","%s 到了。我甩一下尾巴，当庆祝。","这笔 %s 会挑路，直直游进你的账。","好运报道：%s。锦鲤盖章。","%s。你许的愿，今天先兑一点点。","记下 %s。我在水面给你画了个笑。","又进 %s。锦鲤说，顺的日子要大声记住，小声炫耀。"),
            listOf("小鱼也闪亮。%s 我收下了。","一点点 %s。涟漪很小，心情很大。","小进账 %s。我给它取名小锦。","%s。少，也算游到了。"),
            listOf("大鱼！%s。锦鲤先潜水冷静，再浮上来高兴。","%s 这笔能掀浪。我按住，免得溅你一脸。","进了 %s。今天的水路，很阔。","这么一笔 %s。我决定多陪你一会儿。"),
            listOf("花了 %s。浪过去了，你还漂着，很好。","%s 记上。锦鲤不拦水，只送一句好的。","这笔 %s 游走了。换来笑的话，我算你赚。","支出 %s。生活这片海，本来就要起浪。","花出 %s。我在旁边写：游得漂亮。","%s。钱去看世界了，你留在舒服的地方。","记好 %s。锦鲤把唠叨沉到底了。","花费 %s。一句好玩的：这钱有故事。"),
            listOf("%s 只是一圈小水纹。","小花费 %s。锦鲤吐了个泡，算通过。","才 %s。这点浪花很会生活。","细账 %s。我也想这么精致地花。"),
            listOf("%s 记下了。大浪也过去，人还在船上。","花了 %s。锦鲤不浇冷水，只把账接住。","这笔 %s 有回声。听完就可以继续游。","大花费 %s。我把话收成一句轻的。")),
        Mate("yuan","元宝","从容","banknote","C4A265",1f,1f,
            listOf("元宝把 %s 放平，又忍不住翘了个角。","进账 %s。从容了三秒，第四秒开始高兴。","%s 到了。我这件衣服今天有点配不上你。","这笔 %s 很稳。稳着稳着就发财了。","收下 %s。元宝决定给今天加一颗星。","%s。数字安静，人可以喧哗一下。","记好 %s。我不出声，眼神已经在鼓掌。","有进项 %s。你这节奏，我跟着都想发财。"),
            listOf("小的 %s 我也放平。小金边一样亮。","%s。少，可是工整，我就喜欢。","零星 %s。元宝给它留了个好位子。","一点点 %s。从容的人，连小钱都记漂亮。"),
            listOf("%s 有点沉。我托稳了，你负责笑。","大进账 %s。元宝难得坐直。","这笔 %s 让今天变厚。厚得很可爱。","%s 到了。我把好话熨平再给你。"),
            listOf("花了 %s。元宝说，从容的人也花钱，而且花得好看。","%s 出去了。账还在，风度也在。","支出 %s。我不追问，只说一句：有品味。","这笔 %s 放在支出这边，我给它摆正。","花掉 %s。钱去办事，你留着轻松。","%s。记完这句，我就不打扰。","花费 %s。元宝在旁边当一个贵气的观众。","钱少了 %s。心情如果还在，我就算你赢。"),
            listOf("%s 很小。小而精致，我批准。","小支出 %s。元宝点头，像看一件小摆件。","才 %s。这点花费很会生活。","细账 %s。写得工整，我就开心。"),
            listOf("%s 记下了。大也从容，我不添乱。","花了 %s。元宝把话放轻：看清了就好。","这笔 %s 比较有分量。人比它轻快就行。","大花费 %s。我陪你看完，然后让开。")),
        Mate("zhao","招财","利落","bolt","2F6B4F",1f,1f,
            listOf("进了 %s。招财拍手，一下，很帅。","%s 到账。这波我给满分。","好家伙，%s。今天的开门红是你。","收下 %s。硬币都想自己转一圈。","进账 %s。招财说，你这手气可以出道。","%s。利落的人，钱也来得利落。","这笔 %s 硬气。我决定多看你两眼。","记上 %s。下一件喜事可以提前排队。"),
            listOf("%s 虽小，招财也鼓掌。小财最会滚。","小进项 %s。照样算你赢。","就 %s？也漂亮，我认。","收下 %s。积少成多，我跟你一起等。"),
            listOf("%s。招财眼睛亮完，马上坐好，免得失态。","大进账 %s。这场面，值得一句：可以。","好大一笔 %s。我把硬币举高一点。","%s 到了。今天的好话，我一次说完。"),
            listOf("花了 %s。招财盖章：这钱花得有来有回的心情。","%s 出去了。痛快的人，账也痛快。","花费 %s。值不值你最清楚，我负责叫好。","出账 %s。我不多嘴，只送你一句帅的。","%s 花掉。人还精神，这笔就没白走。","支出 %s。招财在旁边当啦啦队，不出声那种。","记好 %s。下一步继续，我让路。","花 %s。如果开心，我再给你加一句：赚了。"),
            listOf("%s 这点，招财直接击掌放行。","小钱 %s。行，漂亮。","才花 %s。这叫生活的零嘴。","零花 %s。记上就走，不啰嗦。"),
            listOf("%s 记下了。招财不盘问，只说：有排面。","花了 %s。大的也利落，我喜欢。","大花费 %s。账清了，人就轻。","这笔 %s 我看着，你去忙。")),
        Mate("nian","年年","软和","gift","A33B45",1f,1f,
            listOf("年年点灯：%s 到了，小型庆典开始。","进账 %s。我把灯举高一点，不放炮。","%s 收下。今天可以当个小节日过。","这笔 %s 很暖。我给它挂上红穗。","有进项 %s。年年决定多笑一盏灯的时间。","%s。热闹我带来了，压力我没带。","记好 %s。你一笔，我一盏灯。","到账 %s。这灯，今晚归你。"),
            listOf("小红包 %s，我也当节日。","一点点 %s。灯火刚好，不大不小。","小进账 %s。年年给它起名小灯笼。","%s。少，也够点一盏。"),
            listOf("%s 像一盏大灯。年年托着，你来笑。","大进账 %s。节日可以提前。","这笔 %s 很亮。我把话留短，光留长。","%s 到了。今晚的账，写得像请柬。"),
            listOf("花了 %s。年年说，这是生活的灯油，该添。","%s 记上了。灯不灭，人也不扫兴。","支出 %s。喜欢的东西，值得被我夸一句。","这笔 %s，我当是你给自己过了个小生日。","花掉 %s。记完，节日感还在。","%s。钱出去玩灯会了。","花费 %s。年年不浇冷水，只添一点暖。","出去 %s。你继续记，我把灯放低，不挡眼。"),
            listOf("%s 像买了一颗糖，灯都甜了。","小花费 %s。年年鼓掌，很小声。","才 %s。这点热闹刚刚好。","细账 %s。我也想要这么会过日常的人。"),
            listOf("%s 记下了。大灯也稳，我不吓唬你。","花了 %s。灯还在，好话也在。","这笔 %s 隆重。记完我们把灯调暗一点。","大花费 %s。年年陪你看完，然后安静。"))
    )

    /**
     * Maps a pick key to the index pick last returned for it. Only pick reads or writes it, and it
     * lives for the life of the object, so every remark function shares it.
     */
    private val recent = HashMap<String, Int>()

    /** 边上的伙伴此刻是否在屏幕上；MainActivity 读它，开关立刻生效。 */
    val onScreen = mutableStateOf(false)
    /** 正显示的「伙伴|衣服」，换了就让边上的伙伴重画。 */
    val shown = mutableStateOf("")
    /** 最近一句话（记账后的回应）；MainActivity 交给 EdgePet。 */
    val said = mutableStateOf<MateRemark?>(null)

    /**
     * Visibility follows the saved switch rather than forcing true, so calling this while the
     * switch is off keeps the mate hidden.
     */
    fun showAt(context: Context) { onScreen.value = Prefs.mateOn(context) }

    /**
     * Clearing said together with onScreen drops any pending remark, so a later showAt starts with
     * no remark.
     */
    fun hide(context: Context) { onScreen.value = false; said.value = null }

    /**
     * Stores the id and skin joined by "|", e.g. "jin|mo". Writing the same pair again gives an
     * equal string, which Compose's default equality policy does not treat as a change.
     */
    fun showSkin(context: Context, mate: Mate, skin: String) { shown.value = mate.id + "|" + skin }

    /**
     * An unknown id resolves to the first mate ("jin") instead of failing; all is a non-empty
     * literal list, so first() cannot throw.
     */
    fun of(id: String): Mate = Mates.all.firstOrNull { it.id == id } ?: Mates.all.first()

    /**
     * Five listed ids map to themselves, and every other id maps to "su".
     */
    fun skinKey(id: String): String = when (id) {
        "mo", "chi", "tao", "yue", "qing" -> id
        else -> "su"
    }

    fun hello(context: Context): MateRemark {
        val mate = of(Prefs.mateId(context))
        // The "hi" suffix gives greetings their own repeat slot. For an id missing from greets,
        // the one-line fallback is returned every time.
        return MateRemark(mate.id, mate.name, pick(mate.id + "hi", greets[mate.id] ?: listOf("在呢。")), System.nanoTime())
    }

    fun rub(context: Context): MateRemark {
        // A rub uses comfort's pool and its "soft" key, so a rub followed by a comfort cannot
        // repeat the line just shown.
        return comfort(context)
    }

    fun comfort(context: Context): MateRemark {
        val mate = of(Prefs.mateId(context))
        // For each mate in the maps this is 8 comfort lines followed by 8 rub lines, 16 in all.
        val lines = comforts[mate.id].orEmpty() + rubs[mate.id].orEmpty()
        val key = mate.id + "soft"
        // The fallback is used only when the id is in neither map.
        val text = pick(key, lines.ifEmpty { listOf("好舒服。可以再来一下嘛。") })
        return MateRemark(mate.id, mate.name, text, System.nanoTime())
    }

    fun tickle(context: Context): MateRemark {
        val mate = of(Prefs.mateId(context))
        // Tickles keep their own repeat memory under the "itch" suffix.
        return MateRemark(mate.id, mate.name, pick(mate.id + "itch", tickles[mate.id] ?: listOf("痒！你等一下。")), System.nanoTime())
    }

    fun poke(context: Context, level: Int): MateRemark {
        val mate = of(Prefs.mateId(context))
        val lines = pokes[mate.id] ?: listOf("轻点。")
        // Chooses by position, not at random, so the line escalates with the level. The level is
        // 1-based and clamped: level 0 gives the first line, level 3 the third, and level 9 the
        // sixth, which is the last of six. pick is not called, so recent is untouched.
        val text = lines[(level - 1).coerceIn(0, lines.lastIndex)]
        return MateRemark(mate.id, mate.name, text, System.nanoTime())
    }

    /**
     * Only a flow of exactly "income" counts as income; any other string takes the expense bands.
     * category, note and photo matter only to the scene path.
     */
    fun reply(context: Context, flow: String, cents: Long, category: String = "", note: String = "", photo: Boolean = false): MateRemark {
        val mate = of(Prefs.mateId(context))
        // A scene line wins whenever sceneText returns one. The amount bands below therefore apply
        // only to entries with no keyword, no note and no photo.
        sceneText(mate, flow, cents, category, note, photo)?.let {
            return MateRemark(mate.id, mate.name, it, System.nanoTime())
        }
        // Integer division truncates: 1999 cents is 19 (small band), 2000 is 20 (regular band) and
        // 50000 is 500 (big band). A negative amount gives a negative value, which lands in the
        // small band.
        val yuan = cents / 100
        // The big threshold is tested before the small one, so the bands are 500 and up, below 20,
        // and everything between.
        val lines = when {
            flow == "income" && yuan >= 500 -> mate.incomeBig
            flow == "income" && yuan < 20 -> mate.incomeSmall
            flow == "income" -> mate.income
            yuan >= 500 -> mate.expenseBig
            yuan < 20 -> mate.expenseSmall
            else -> mate.expense
        }
        // key 里带上条数，文案列表一变就不沿用上次记下的下标
        val text = pick(mate.id + flow + lines.size, lines).replace("%s", money(cents))
        return MateRemark(mate.id, mate.name, text, System.nanoTime())
    }

    private fun money(cents: Long): String {
        val value = Money.plain(cents)
        // The ".00" check comes before trimming. For a Money.plain string such as "12.50" the
        // result is "12.5", and "3.00" becomes "3".
        return if (value.endsWith(".00")) value.dropLast(3) else value.trimEnd('0').trimEnd('.')
    }

    private fun sceneText(mate: Mate, flow: String, cents: Long, category: String, note: String, photo: Boolean): String? {
        // Category and note are joined with a space and scanned as one string, so a keyword in
        // either sets the kind. For example, category "交通" with note "打车去吃饭" is Food, because the
        // food check runs before the ride check.
        val kind = kindOf("$category $note")
        // 没有场景关键词、没写备注也没拍照时返回 null，改用普通文案
        if (kind == null && note.isBlank() && !photo) return null
        val amount = money(cents)
        val topic = topic(note, category, kind)
        val lines = sceneLines(kind, flow == "income", photo)
        // The key includes the kind (the text "null" when there is none), the flow, the photo flag
        // and the pool size, so each scene pool keeps its own repeat memory.
        return pick(mate.id + "scene" + kind + flow + photo + lines.size, lines)
            .replace("%s", amount)
            .replace("%w", topic)
            .replace("%m", mate.name)
    }

    private fun topic(note: String, category: String, kind: SceneKind?): String {
        val trimmed = note.trim()
        // A trimmed note of 1 to 14 characters (counted as UTF-16 chars) is used as the topic
        // verbatim. A longer note is ignored here, and the topic comes from the category or a
        // default for the kind.
        if (trimmed.isNotEmpty() && trimmed.length <= 14) return trimmed
        return when (kind) {
            // A blank category, or one of the generic names "餐饮" or "其他", gives "吃饭". A specific
            // category such as "火锅" is kept.
            SceneKind.Food -> category.ifBlank { "吃饭" }.takeUnless { it in listOf("餐饮", "其他") } ?: "吃饭"
            SceneKind.Drink -> category.ifBlank { "喝的" }.takeUnless { it == "其他" } ?: "喝的"
            SceneKind.Ride -> category.ifBlank { "出门" }.takeUnless { it in listOf("交通", "其他") } ?: "出门"
            SceneKind.Clothes -> category.ifBlank { "新衣服" }.takeUnless { it == "其他" } ?: "新衣服"
            SceneKind.Play -> category.ifBlank { "玩" }.takeUnless { it in listOf("娱乐", "其他") } ?: "玩"
            SceneKind.Trip -> category.ifBlank { "出门玩" }.takeUnless { it == "其他" } ?: "出门玩"
            SceneKind.Home -> category.ifBlank { "住处" }.takeUnless { it == "其他" } ?: "住处"
            SceneKind.Gift -> category.ifBlank { "红包" }.takeUnless { it == "其他" } ?: "红包"
            // Salary and Bonus ignore the category and always use a fixed word.
            SceneKind.Salary -> "工资"
            SceneKind.Bonus -> "奖金"
            SceneKind.Invest -> category.ifBlank { "理财" }.takeUnless { it == "其他" } ?: "理财"
            SceneKind.Side -> category.ifBlank { "外快" }.takeUnless { it == "其他" } ?: "外快"
            SceneKind.Health -> category.ifBlank { "看病" }.takeUnless { it == "其他" } ?: "看病"
            SceneKind.Study -> category.ifBlank { "学习" }.takeUnless { it == "其他" } ?: "学习"
            SceneKind.Pet -> category.ifBlank { "毛孩子" }.takeUnless { it == "其他" } ?: "毛孩子"
            // With no kind, the category is used as it is, generic names included; only a blank
            // category gets the default.
            null -> category.ifBlank { "这件事" }
        }
    }

    /**
     * The first matching branch wins, so branch order settles overlaps. "外卖奶茶" holds both a food
     * word and a drink word and is classed as Drink. Matching is by substring, so a one-character
     * needle such as "面" or "书" hits inside any longer word; "酒店" is taken out before the drink
     * check, so a hotel reaches Trip.
     */
    private fun kindOf(source: String): SceneKind? = when {
        source.replace("酒店", "").containsAny("咖啡", "奶茶", "饮料", "酒") -> SceneKind.Drink
        source.containsAny("餐", "饭", "吃", "外卖", "早餐", "午餐", "晚餐", "夜宵", "火锅", "烧烤", "零食", "食堂", "甜品", "蛋糕", "面") -> SceneKind.Food
        // Food is tested first, so "酒店早餐" is Food. Only hotel text without a food or drink word
        // reaches this check.
        source.containsAny("旅行", "旅游", "住宿", "酒店") -> SceneKind.Trip
        source.containsAny("地铁", "公交", "打车", "出租", "加油", "停车", "交通", "高铁", "机票", "火车") -> SceneKind.Ride
        source.containsAny("衣服", "鞋", "裙", "裤", "购物") -> SceneKind.Clothes
        source.containsAny("电影", "娱乐", "游戏", "唱歌") -> SceneKind.Play
        source.containsAny("房租", "住房", "水电", "物业") -> SceneKind.Home
        source.containsAny("红包", "礼物", "人情", "礼金") -> SceneKind.Gift
        // Gift comes earlier, so "工资红包" is classed as Gift, not Salary.
        source.containsAny("工资", "薪水", "月薪", "薪资") -> SceneKind.Salary
        source.containsAny("奖金", "提成", "绩效") -> SceneKind.Bonus
        source.containsAny("理财", "投资", "利息", "基金") -> SceneKind.Invest
        source.containsAny("兼职", "副业", "外快") -> SceneKind.Side
        source.containsAny("医疗", "医院", "药", "看病") -> SceneKind.Health
        source.containsAny("学习", "教育", "学费", "课程", "书") -> SceneKind.Study
        source.containsAny("宠物", "猫", "狗") -> SceneKind.Pet
        else -> null
    }

    /**
     * Returns true as soon as any needle is a substring, and false when no needles are passed.
     */
    private fun String.containsAny(vararg needles: String) = needles.any { contains(it) }

    /**
     * With no kind, the pool depends on the photo flag first and the income flag second. Photo
     * lines take precedence over the plain income or expense lines.
     */
    private fun sceneLines(kind: SceneKind?, income: Boolean, photo: Boolean): List<String> {
        if (kind == null) {
            return if (photo && income) listOf(
                "进账%s，照片%m也收下了。这张可以当发财纪念。",
                "%s和这张照片一起到。%m宣布今天值得留档。",
                "照片里的好事值%s。%m先替你高兴。"
            ) else if (photo) listOf(
                "照片里的%w，%m看了三遍。花了%s，下次带我去现场嘛。",
                "有图有真相，%s。%m看完只想说：带我一个。",
                "这张照片%m先存进心里。%s花得值，下次留个位子。"
            ) else if (income) listOf(
                "存进%s，备注「%w」。%m把这句收成今天的喜报。",
                "%s到账。你写「%w」，%m觉得这钱来得有故事。",
                "进了%s。备注比数字好玩，%m决定多笑一下。",
                "「%w」带来%s。%m先替这句话鼓掌。",
                "口袋多了%s。原因写着%w，%m很买账。",
                "这笔%s有名字，叫%w。%m记住了。"
            ) else listOf(
                "花了%s，备注写着「%w」。%m读完笑了：这句比数字好玩。",
                "%s出去办「%w」。%m不盘问，只申请下次一起。",
                "记下%s的%w。%m觉得你这个用法很会生活。",
                "「%w」花了%s。%m决定把这句当今天的标题。",
                "这笔%s不普通，因为你写了%w。",
                "%m看完备注才说话：%w，值得被记住。"
            )
        }
        // kind is non-null here, so this when must cover every SceneKind value. A new kind will
        // not compile until it gets lines here and a branch in topic. Every kind has both an
        // income pool and an expense pool.
        val general = when (kind) {
            SceneKind.Food -> if (income) listOf("进了%s，还跟%w有关。%m决定把这顿算成喜事。", "%w带来%s。%m已经饿了，高兴也饿。") else listOf("花了%s去%w。下次可以带%m一起去吃嘛。", "%w花了%s。%m光听就饿，下次给我留一口。", "这顿%s记好了。%m已经在排队，你请，我负责夸。", "又是%w，%s。%m不拦你，只申请坐你旁边。", "%s的%w。账我记下，嘴我先馋着。", "嘴替你记账：%w，%s。下次带%m。", "%m闻到%s的%w了。人可以不去，馋必须在。", "这顿不评价贵不贵。%w好吃的话，%s就值。", "吃完记上。%m问一句就收：下次还去吗？")
            SceneKind.Drink -> if (income) listOf("%w进了%s。%m先干一杯高兴。") else listOf("%w花了%s。下次可以带%m一起喝嘛。", "这杯%s。%m在边上闻着，已经满足了一点。", "%s的%w。%m申请当长期搭子。")
            SceneKind.Ride -> if (income) listOf("路费回来%s。%m给你让座，你先笑。") else listOf("%w花了%s。%m坐你后面，不出声，只负责到。", "花%s去%w。人先到，账后到，%m不催。", "这趟%s。%m说，能到的路都是好路。")
            SceneKind.Clothes -> if (income) listOf("%w带回%s。%m先说好看。") else listOf("%w花了%s。%m先说好看，再说值得。", "这件%s。%m申请下次逛街继续当观众。", "%s穿在%w上。%m觉得你今天赢了。")
            SceneKind.Play -> if (income) listOf("玩出了%s。%m要把今天标成开心日。") else listOf("玩%w花了%s。开心这档，%m盖章通过。", "%s的%w。%m没去成，快乐先领一半。", "这波%s。下次%w可以带%m，我负责捧场。")
            SceneKind.Trip -> if (income) listOf("%w带回%s。%m把行李箱在心里拉开了。") else listOf("%w花了%s。下次带%m，我负责看风景。", "旅行记上%s。%m已经在想沿途吃什么。", "这趟%w，%s。人回来了，高兴还在。")
            SceneKind.Home -> if (income) listOf("%w进了%s。屋子和口袋一起稳了。") else listOf("%w交了%s。%m说，日子被你安顿好了。", "这%s花得踏实。房子稳，%m也稳。")
            SceneKind.Gift -> if (income) listOf("%w%s。%m替你收进高兴里，不替你谦虚。", "这份%s的%w，%m帮你记漂亮。") else listOf("花%s准备%w。会送的人，%m特别喜欢。", "%w出去%s。人情这本，你写得很暖。")
            SceneKind.Salary -> if (income) listOf("工资%s到了。%m宣布今天可以对自己好一点。", "存进%s。发薪这件事，%m要鼓掌到你不好意思。", "%s进账。辛苦被看见了，%m给你加一句：值得。", "工资%s。%m先替你把口袋拍得鼓一点。", "发薪日%s。%m不谈大道理，只说今天可以松一点。", "工资进账。数字是%s，%m听到的是你这个月没白过。", "%s到口袋里。%m先把好话给你，账单其次。") else listOf("跟工资有关的%s，%m记下了，不添乱。")
            SceneKind.Bonus -> if (income) listOf("奖金%s！%m眼睛先亮，然后坐好。", "%s的奖金到了。%m一次说完：你很可以。", "额外的%s。今天的好话，%m免费加量。") else listOf("奖金相关花了%s。%m说，花得起才叫奖金。")
            SceneKind.Invest -> if (income) listOf("理财进了%s。钱在长大，%m让你也松一点。", "%s回到账上。稳稳的，%m喜欢这种发财。", "这笔%s在干活。%m负责在旁边说一声漂亮。") else listOf("理财花了%s。%m把这句话放轻：钱在办事。")
            SceneKind.Side -> if (income) listOf("外快%s到账。%m给你比了个很小的大拇指。", "%w带来%s。忙是忙，%m看着就想夸你。", "兼职的%s。%m说，这钱有你的手温。") else listOf("为%w花了%s。%m知道这是奔外快去的。")
            SceneKind.Health -> if (income) listOf("%s到了。%m更在意你人好好的。") else listOf("%w花了%s。%m不吓你，人好好的最重要。", "记下%s。身体比这笔账贵，%m站你这边。")
            SceneKind.Study -> if (income) listOf("学习和%s一起来了。%m觉得你在升级。") else listOf("%w花了%s。%m觉得你在给自己加薪。", "这%s的学习，%m特别愿意鼓掌。")
            SceneKind.Pet -> if (income) listOf("%w相关的%s到了。%m吃醋一秒，然后一起高兴。") else listOf("给%w花了%s。%m吃醋三秒，然后说值得。", "%w的%s。下次%m申请一起去看。")
        }
        // Without a photo, the kind's own pool is returned alone.
        if (!photo) return general
        // An income gets only the plain photo lines: the kinds' own ones speak of money spent.
        val photoLines = when (if (income) null else kind) {
            SceneKind.Food -> listOf("照片里的%w，%m看了三遍。花了%s，下次带我一起吃嘛。", "这张%w的照片太犯规。%s花得值，下次留个座位。")
            SceneKind.Drink -> listOf("杯子都拍下来了。%s的%w，下次带%m喝一口。")
            SceneKind.Clothes -> listOf("照片里的%w好看。%s，%m先给这件鼓掌。")
            SceneKind.Play -> listOf("照片里的%w真热闹。花了%s，下次带%m去捧场。")
            SceneKind.Trip -> listOf("这张%w的照片%m要存着。%s花得值，下次带我。")
            SceneKind.Pet -> listOf("照片里的%w太犯规。%s，%m申请下次一起摸。")
            else -> listOf("照片%m也看了。%w这笔%s，比数字有意思。", "有照片的%s。%m宣布，%w值得留档。")
        }
        // pick draws uniformly, so concatenation order does not change the odds of a fresh draw.
        // It only decides which line a bumped repeat moves to. The combined size also becomes part
        // of the key: a Salary income with a photo joins 2 generic photo lines and 7 salary lines,
        // 9 in all.
        return if (income && kind != SceneKind.Food && kind != SceneKind.Salary) general + photoLines else photoLines + general
    }

    private fun pick(key: String, lines: List<String>): String {
        // Returning early avoids Random.nextInt(0), which throws for a bound of zero.
        if (lines.isEmpty()) return ""
        var index = Random.nextInt(lines.size)
        // A repeat moves to the next index, wrapping around: with 4 lines and last index 3, a draw
        // of 3 becomes 0. As a result, the line after the last one is chosen with chance 2/n and
        // the last one with chance 0. A one-line pool always returns its only line.
        if (lines.size > 1 && index == recent[key]) index = (index + 1) % lines.size
        // The stored index is the one actually returned, so the next call compares against the
        // line the user just saw.
        recent[key] = index
        return lines[index]
    }

    /**
     * Fifteen scene kinds. kindOf produces them, and topic and sceneLines both switch over them
     * exhaustively.
     */
    private enum class SceneKind { Food, Drink, Ride, Clothes, Play, Trip, Home, Gift, Salary, Bonus, Invest, Side, Health, Study, Pet }

    // ---------- 互动台词，按伙伴 id 分组 ----------
    private val tickles = mapOf(
        "jin" to listOf("痒！金宝要躲到元宝后面。", "哈哈，腰不行，头可以。", "你挠这里，我账都记歪了。", "停停，痒完还想让你再挠一下。", "别挠脖子，我要笑出声，可我不出声。", "痒痒痒。金宝宣布你赢了。", "再挠我就要打滚，元宝先按住我。", "这边特别怕痒。你怎么知道的。"),
        "fu" to listOf("福圆怕痒！你轻一点还是算了，已经晚了。", "哈哈，福袋都在抖。", "挠腰可以，别挠到福气漏出来。", "痒。我躲一下，又自己靠回来。", "你再挠，我就要请你停，请完还想继续。", "脖子不行！福圆要破功了。", "痒完记一笔：今天很开心。", "哈哈好了好了，再来一下也行。"),
        "li" to listOf("锦鲤的痒点在腰上，你踩中了。", "哈哈，尾巴先投降。", "别挠，我要溅你一脸好运。", "痒得想钻回水里，又舍不得。", "这边不行！锦鲤要笑翻。", "挠头是舒服，挠腰是犯规。", "你手停一下，让我把鳞片顺回去。", "哈哈，再挠我就许愿让你也被痒到。"),
        "yuan" to listOf("从容失败。元宝怕痒。", "哈哈，衣服都乱了。人更乱。", "腰侧禁止。你看我都站不直了。", "痒归痒，我还是给你留了面子。", "别挠锁骨，那是我的底线，已经破了。", "元宝难得躲。你很得意吧。", "停三秒。三秒到了可以再挠。", "痒完我要重新把领子理平。"),
        "zhao" to listOf("招财怕痒这事，现在你知道了。", "哈哈，硬币都要掉了。", "腰不行！我要跳开，又跳不远。", "你挠一下，我笑两下。不公平。", "别挠腋下，那是禁区，你已经在里面了。", "痒。招财申请换回蹭头。", "再挠我就要把你写进趣事。", "哈哈好，你赢。下次还是你赢。"),
        "nian" to listOf("年年怕痒！灯笼都在晃。", "哈哈，花要被我自己甩下来了。", "腰上这一下太准，像认识我很多年。", "别挠，节日要变成笑声。", "痒痒痒。我躲到灯后面了，灯是透明的。", "挠头我会舒服，挠这里我会告状。", "你停，我喘一口，再决定让不让。", "哈哈，再来我就要把你写成今晚的节目。")
    )

    /**
     * Each mate has six lines, ordered from mild to strongest. poke maps level n to the n-th line
     * and stays on the last line after six.
     */
    private val pokes = mapOf(
        "jin" to listOf("哎，轻点，脸是软的。", "又来？这边要热了。", "真的青了一小块。金宝给你看。", "淤青认证。再点我要卖萌抗议。", "脸上开了一小朵紫云。", "满了。再点也是这一块，改揉头吧。"),
        "fu" to listOf("福圆的脸不是鼓。轻点。", "第二下了。要红啦。", "青了一点。福袋心疼，人也心疼。", "你看，真的紫了。", "两边都要开花了。", "好了好了，揉揉比点点幸福。"),
        "li" to listOf("锦鲤的脸不能敲。", "又点。鳞都皱了。", "青了一小块，像一滴墨。", "再点，好运要带点紫色。", "脸都写成两块小云了。", "到此为止。改成揉，我才理你。"),
        "yuan" to listOf("从容地提醒你：轻点。", "第二下，从容裂开一点。", "青了。元宝难得不淡定。", "这块紫色很贵，别再加了。", "两边都有了。像一对印。", "够了。改揉，我恢复体面。"),
        "zhao" to listOf("嘿，脸不是硬币。", "又一下。招财要记你一笔。", "青了。这单我不认赢。", "再点就真紫了啊。", "脸上两枚章。你盖够了。", "停。揉头还能和好，点脸不行。"),
        "nian" to listOf("灯笼脸也怕点。轻些。", "第二下，花都吓了一跳。", "青了一小块。年年给你看。", "再点，节日要变成紫色的。", "两边都有云了。", "好啦。过来揉揉，比点好看。")
    )

    /**
     * Only comfort reads these, and it appends them after the comfort lines.
     */
    private val rubs = mapOf(
        "jin" to listOf("嘿嘿，头被你蹭得能反光了。", "再蹭我要打滚，元宝先按住我。", "痒，但是这单我接。", "发型乱了算你的，表情归我。", "蹭头服务，今天免费，明天也免费。", "好了好了，福气要被你蹭飞了。开玩笑，接着蹭。", "金宝眯眼了。再来一下就笑出声，可惜我不出声。", "你这手法，像在数元宝。"),
        "fu" to listOf("福位在头顶，蹭蹭，福气算你的。", "轻点，福袋要笑出褶子了。", "痒痒的。福圆准你再蹭三下。", "头被摸圆了，名字更贴了。", "再蹭我要请你吃糖，账上先记一笔甜。", "行，这下顺了。", "福圆眼睛弯了。你继续，我负责高兴。", "摸头杀对我没用。骗你的，有用。"),
        "li" to listOf("锦鲤的头不能乱摸，除非是你。", "鳞片都舒展开了。", "再蹭，我要甩你一脸好运。", "痒，尾巴先替我笑了。", "摸鱼可以，摸锦鲤要排队。你插队成功。", "水面起了一圈小涟漪，是我忍不住。", "好了，今天的运气被你摸热了。", "轻一点，我要保持漂亮。"),
        "yuan" to listOf("元宝被摸得更亮了。", "从容失败，我有点想笑。", "再蹭，衣服要起褶。人没关系。", "头是热的，话是软的。", "你手法挺稳，适合数钱。", "痒归痒，我不躲。", "元宝点头。算被你哄到了。", "再来一下，我就把今天标成好日子。"),
        "zhao" to listOf("招财被蹭，财气算你领走一半。", "嘿，别把我的刘海蹭成财神发型。", "痒，但是很赚。", "再蹭我要把硬币塞你手里。", "行，这下心情到位了。", "头摸圆，运摸顺。", "招财眯一下眼，当回应。", "你再蹭，我就要开始说好话停不下来。"),
        "nian" to listOf("灯笼都跟着晃了。你轻点我的头。", "年年被摸得像过节。", "痒，花要开了。", "再蹭，我把灯分你一半。", "头上的花别蹭掉，掉了我也还是高兴。", "好，这下暖了。", "年年眼睛弯成灯。", "摸够了吗？没够就再来。")
    )

    /**
     * Only comfort reads these, and it places them ahead of the rub lines in one shared pool.
     */
    private val comforts = mapOf(
        "jin" to listOf("好舒服……可以再来一下嘛。", "再柔一点，金宝要把眼睛眯上了。", "嗯，就这样。头被揉得想跟着点。", "轻轻的最好。再来一下，我还想要。", "别停，元宝都安静了。", "舒服。你这手法怎么这么会。", "再揉一下就好，我给你记一笔甜的。", "脑袋软了。你再来，我负责哼。"),
        "fu" to listOf("好舒服。可以再来一下嘛。", "福圆要被揉圆了，还想要。", "轻一点……再轻一点，对，就是这下。", "嗯。福袋都跟着软了。", "别停呀，正舒服。", "再来一下，今天的福气算你摸出来的。", "眼睛眯上了。你继续，我负责幸福。", "这样揉，我会想赖着不缩回去。"),
        "li" to listOf("好舒服，尾巴都展开了。再来一下嘛。", "轻柔这下，锦鲤愿意多留一会儿。", "嗯……头被揉得想靠过来。", "再来，水面都跟着缓了。", "舒服。你手法像在顺鳞。", "别停，我正把眼睛眯成月牙。", "可以再来一下吗。就一下，或者三下。", "脑袋热热的。锦鲤今天特别好说话。"),
        "yuan" to listOf("好舒服。从容失败了，可以再来一下嘛。", "轻一点，我要跟着你的手慢慢歪。", "嗯。元宝被揉得发亮。", "再来一下，我把今天标成软软的好日子。", "别停。衣服可以起皱，头不行。", "这样揉，话都会变轻。", "舒服。你再来，我就不装镇定了。", "头往你手上靠了一点。算我同意。"),
        "zhao" to listOf("好舒服。招财批准你再来一下。", "轻柔这下很赚，再来嘛。", "嗯……刘海都被揉顺了。", "别停，财气跟着头一起热。", "可以再来一下。我负责眯眼。", "舒服到想把硬币放下。", "再揉一下，今天的好话免费。", "头在点你：继续，别客气。"),
        "nian" to listOf("好舒服。灯都跟着轻轻晃，再来一下嘛。", "柔一点，花不想被蹭掉，头想被留下。", "嗯……年年要靠着你的手了。", "再来一下，这比过节还软。", "别停呀，正暖。", "舒服。我把眼睛弯成小灯笼。", "可以再来吗。一下就好，骗你的，多来几下。", "脑袋被揉得想过一个很长的节。")
    )

    /**
     * Read only by hello. The ids here match all, so the fallback greeting applies only to an id
     * that is not in this map.
     */
    private val greets = mapOf(
        "jin" to listOf("金宝探头了。今天打算把哪笔写成喜事？", "出来啦。元宝我擦过了，就等你记账。", "嘿，发财的人先跟我打个招呼。", "我缩在边上憋了半天，终于被你点出来。", "金宝上线，只说好玩的，不说教。", "偷看被你抓到了。那我只好出来。", "头伸出来就这一下，人可以再多留一会儿。", "你点我，我就从门缝里挤出来。"),
        "fu" to listOf("福圆出来透气。你一记账，我就觉得今天顺。", "点我干嘛，是想听好话吧。行，给你留着。", "福袋晃了一下，像在说人到了。", "我出来了，话很短，福气很长。", "先别急着把我缩回去，让我说完这句。", "刚才只露了个头，现在整个人给你。", "被你看穿了。福圆只好大方出场。", "探头探到一半，被你请出来了。"),
        "li" to listOf("锦鲤翻出水面了。许愿可以，记账也行。", "点到我了。好运今天走水路。", "尾巴甩一下，算打招呼。", "我出来不是催你，是来凑个热闹。", "水面很静，你一笔，我一笑。", "偷看的鱼被你捉住了。我认。", "头先探出来，人随后就到。", "你一戳，我就从边上游进屏幕。"),
        "yuan" to listOf("元宝慢悠悠出来了。急什么，财不跑。", "点我一下，我就把话放软。", "从容出场。今天的账，慢慢写也漂亮。", "我这件衣服很贵，话却很便宜，送你。", "出来了。你先记，我在旁边当摆件。", "只露半张脸的时候最从容，被你点破了。", "偷看结束。元宝正式登场。", "头伸出来是试探，人出来是给你面子。"),
        "zhao" to listOf("招财到。开门红还是先记一笔？", "点我算你有眼光。", "硬币亮了一下，当是鼓掌。", "我出来就一句：今天适合进账，也适合开心。", "别愣着，账本已经热身完了。", "探头被发现。招财不装了。", "刚才那一下只是头，现在连人都押上。", "你点得准。我从边上滑出来。"),
        "nian" to listOf("年年把灯举起来了。小节日开始。", "点灯的人是你，说话的人是我。", "灯笼晃一下，算击掌。", "出来啦。热闹我带着，催促我没带。", "今晚的账，可以写得像过节。", "偷看你记账，被你看回来了。", "头先探出来跟你打招呼，人现在补上。", "门缝里的灯被你点亮了。我出来。")
    )
}
