/*
 * Sets up the app's only activity and its Compose root: the theme, a hex color parser, a
 * page-stack navigator, and the routing from page names to screens. onCreate first prepares the
 * model, runs its rules, schedules reminders, and hands any incoming share intent to the model.
 * Only then does it set the content. onNewIntent repeats the share handling for later intents.
 * LedgerRoot chooses one view, checked in order: the consent gate, the launch screen, the top page
 * of the stack, or the three tabs. The stack that drives this choice is changed only through Nav,
 * and PageBody turns each stack entry's label into its screen.
 */
package com.velvenia.ledger

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val blue = Color(0xFF2F6FE8)

val BlueDeep = Color(0xFF3D74D6)

val expenseRed = Color(0xFFE25B40)

val IncomeGreen = Color(0xFF14875A)

val paper = Color(0xFFF3F6F8)

val ink = Color(0xFF1C2B33)

val mute = Color(0xFF5E6F79)

/**
 * A light Material 3 scheme built from the palette above and passed to MaterialTheme in onCreate;
 * error colors reuse expenseRed.
 */
internal val QingScheme = lightColorScheme(
    primary = blue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE8FF),
    onPrimaryContainer = Color(0xFF12325F),
    secondary = BlueDeep,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3EDFF),
    onSecondaryContainer = Color(0xFF1F4C9E),
    tertiary = Color(0xFF2F9E6B),
    onTertiary = Color.White,
    background = paper,
    onBackground = ink,
    surface = Color.White,
    onSurface = ink,
    surfaceVariant = Color(0xFFF1F4F6),
    onSurfaceVariant = mute,
    inverseSurface = Color(0xFF2A3A43),
    inverseOnSurface = Color(0xFFEDF2F5),
    error = expenseRed,
    onError = Color.White,
    errorContainer = Color(0xFFFDECEA),
    onErrorContainer = Color(0xFF8C2E1E),
    outline = Color(0xFFD3DBE1),
    outlineVariant = Color(0xFFE7ECEF),
    surfaceContainer = Color(0xFFF5F8FA),
    surfaceContainerHigh = Color(0xFFF1F4F6),
    surfaceContainerHighest = Color(0xFFECF0F3),
    surfaceContainerLow = Color(0xFFF9FBFC),
    surfaceContainerLowest = Color.White
)

/**
 * Accepts six or eight hex digits, with an optional leading '#' and surrounding whitespace; empty,
 * non-hex or other-length input all fall back to the same fixed color.
 */
fun parseColor(hex: String): Color {
    val clean = hex.trim().removePrefix("#")
    return clean.toLongOrNull(16)?.let { raw ->
        when (clean.length) {
            // Six digits get full opacity ORed in, so "#1A2B3C" parses to 0x1A2B3C and becomes
            // 0xFF1A2B3C.
            6 -> Color(0xFF000000 or raw)
            // Eight digits are used as they are, so the first two digits set the alpha.
            8 -> Color(raw)
            else -> Color(0xFF6B7C85)
        }
    } ?: Color(0xFF6B7C85)
}

/** 页面之间的跳转：按名字打开一页、返回上一页、打开编辑页；要会员的地方都去「会员」。 */
class Nav(val open: (String) -> Unit, val back: () -> Unit, val openEditor: (Draft) -> Unit) {
    fun needVip() = open("会员")
}

/** 页面栈里的一页：名字，编辑页另带它的 Draft。 */
data class Page(val label: String, val draft: Draft? = null)

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps the same AppModel across configuration changes, while onCreate runs again
     * each time the activity is recreated.
     */
    val model: AppModel by viewModels()
    /**
     * The launcher is registered when the activity is constructed and its result is ignored;
     * askNotifyOnce sets the asked flag before launching, so a denial is never asked again.
     */
    private val askNotify = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model.prepare {}
        model.runRules()
        Remind.schedule(this)
        TapFx.warm(this)
        Mates.showAt(this)
        // If consent was stored in an earlier run, the permission is requested now; otherwise
        // LedgerRoot's onAgree requests it through the callback passed in setContent.
        if (Prefs.consentOn(this)) askNotifyOnce()
        receive(intent)
        // Rejecting consent finishes the activity.
        setContent { MaterialTheme(colorScheme = QingScheme) { LedgerRoot(model, ::askNotifyOnce) { finish() } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    /** 通知权限只问一次。 */
    private fun askNotifyOnce() {
        if (Prefs.notifyAsked(this)) return
        // The flag is written before the SDK check, so below API 33 the app is marked as asked and
        // never requests; POST_NOTIFICATIONS is a runtime permission only from API 33.
        Prefs.setNotifyAsked(this)
        if (Build.VERSION.SDK_INT >= 33) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** 别人发来的共享账本文件（ACTION_SEND / ACTION_VIEW）交给 receiveShare。 */
    private fun receive(intent: Intent?) {
        // VIEW carries the file URI in data, while SEND carries it in EXTRA_STREAM.
        val uri: Uri? = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data
            @Suppress("DEPRECATION") Intent.ACTION_SEND -> intent.getParcelableExtra(Intent.EXTRA_STREAM)
            else -> null
        }
        // Reads the whole stream as one string, and runCatching turns any open or read failure
        // into null. Only SEND then falls back to EXTRA_TEXT, and if neither gives text the method
        // returns without calling the model.
        val text = uri?.let { runCatching { contentResolver.openInputStream(it)?.use { s -> s.reader().readText() } }.getOrNull() }
            ?: intent?.takeIf { it.action == Intent.ACTION_SEND }?.getStringExtra(Intent.EXTRA_TEXT) ?: return
        // Whatever message receiveShare reports is shown as a long toast.
        model.receiveShare(text) { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
    }
}

/** 同意 → 启动页 → 三个标签页，其上是页面栈；伙伴开着时盖在每一页上。 */
@Composable
fun LedgerRoot(model: AppModel, onConsent: () -> Unit, onReject: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val consent = remember { mutableStateOf(Prefs.consentOn(context)) }
    // launched starts false whenever LedgerRoot first composes, so after consent the launch screen
    // shows before the tabs.
    val launched = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf("明细") }
    // 打开页面时几个标签页不在界面上；它们的 rememberSaveable（明细的月份等）存在这里，回来时还在
    val tabStates = rememberSaveableStateHolder()
    val stack = remember { mutableStateListOf<Page>() }
    // Nav is built once and captures this same stack list, so every page pushes and pops it; back
    // on an empty stack does nothing.
    val nav = remember { Nav({ stack.add(Page(it)) }, { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }, { stack.add(Page("编辑", it)) }) }
    // System back pops pages only while some are open; with an empty stack the default back
    // handling applies.
    BackHandler(enabled = stack.isNotEmpty()) { nav.back() }
    Box(Modifier.fillMaxSize().background(paper).systemBarsPadding()) {
        when {
            // The gate yields to the page stack when a page is pushed, which lets the policy pages
            // open from the gate, and back returns to it.
            !consent.value && stack.isEmpty() -> ConsentGate(
                onAgree = { Prefs.setConsentOn(context); consent.value = true; onConsent() },
                onReject = onReject,
                onPrivacy = { nav.open("隐私政策") },
                onTerms = { nav.open("用户协议") },
            )
            consent.value && !launched.value -> LaunchScreen { launched.value = true }
            stack.isNotEmpty() -> Column(Modifier.fillMaxSize()) {
                val page = stack.last()
                Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 10.dp)) {
                    Text("‹ 返回", Modifier.clickable { nav.back() }.padding(horizontal = 8.dp), color = blue)
                    Text(page.label, Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    // An invisible copy of the back label balances the row so the title stays
                    // centered.
                    Text("‹ 返回", Modifier.padding(horizontal = 8.dp), color = Color.Transparent)
                }
                // Keying on stack size and page resets this page's remembered state whenever the
                // top changes, so a page that becomes top again after a pop is rebuilt fresh.
                Box(Modifier.weight(1f)) { key(stack.size, page) { PageBody(page, model, nav) } }
            }
            else -> Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f)) {
                    // Keying saved state by tab name keeps each tab's rememberSaveable values
                    // separate while switching tabs or opening pages.
                    tabStates.SaveableStateProvider(tab.value) {
                        when (tab.value) {
                            "明细" -> DetailTab(model, nav)
                            "统计" -> StatsTab(model, nav)
                            else -> MineTab(model, nav)
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().background(Color.White)) {
                    listOf("明细", "统计", "我的").forEach { t ->
                        Text(t, Modifier.weight(1f).clickable { tab.value = t }.padding(vertical = 14.dp),
                            color = if (tab.value == t) blue else mute, fontSize = 15.sp,
                            fontWeight = if (tab.value == t) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        // Because it is drawn last in the Box, the companion overlay sits above every branch; it
        // appears only after consent and launch, and it restarts whenever Mates.shown changes.
        if (consent.value && launched.value && Mates.onScreen.value) key(Mates.shown.value) { EdgePet(Mates.said.value) }
    }
}

/** 页面栈里每个名字对应的页。 */
@Composable
fun PageBody(page: Page, model: AppModel, nav: Nav) {
    // An editor page pushed without a draft opens a blank expense draft, and unknown labels render
    // as plain text.
    when (page.label) {
        "编辑" -> EditorPage(model, nav, page.draft ?: Draft(null, "expense", "", ""))
        "用户协议" -> PolicyBody("用户协议", StoreText.TERMS)
        "隐私政策" -> PolicyBody("隐私政策", StoreText.PRIVACY)
        "回收站" -> TrashPage(model, nav)
        "账户" -> AccountsPage(model, nav)
        "主题" -> ThemePage(model, nav)
        "会员" -> VipPage(model, nav)
        "积分" -> PointsPage(model, nav)
        "邀请好友" -> InvitePage(model, nav)
        "勋章" -> MedalBody(model, nav)
        "分类管理" -> CategoriesPage(model, nav)
        "预算" -> BudgetPage(model, nav)
        "周期账单" -> RulesPage(model, nav)
        "每日收支" -> DailyPage(model, nav)
        "搜索" -> SearchPage(model, nav)
        "小票记录" -> ReceiptsPage(model, nav)
        "一起记" -> TogetherPage(model, nav)
        "账单备份" -> BackupPage(model, nav)
        "账号" -> UsersPage(model, nav)
        "云端同步" -> CloudPage(model, nav)
        "设置" -> SettingsPage(model, nav)
        "关于" -> AboutPage(model, nav)
        "记账伙伴" -> MateShopBody()
        else -> Text(page.label)
    }
}
