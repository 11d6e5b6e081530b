/*
 * Launches MainActivity against the stub control server and drives the Compose screen by its
 * visible texts: a wrong and then a right password, account creation, re-login, account refresh
 * and sync, node switching, the update notice, an unreadable saved session, the portal link and
 * auto-connect. State is prepared through signIn and SessionStore before launch. Each step waits
 * up to five seconds for the text it expects, because loads and server calls finish
 * asynchronously.
 */
package win.niin.sam.hysteria

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * ExperimentalTestApi covers waitUntilAtLeastOneExists and waitUntilDoesNotExist; h1600dp makes
 * the emulated screen 1600dp tall.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class HomeScreenTest {
    // The default test dispatcher resumes effects on the thread that ends their IO, and a frame
    // driven from a worker thread is at times lost; this one runs them all on the main thread.
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    // Runs what the test's last state writes posted before Robolectric clears the main looper,
    // which would otherwise leave Compose's UI dispatcher waiting for them in the next test.
    @get:Rule(order = 0)
    val flushMainLooper = TestRule { base, _ ->
        object : Statement() {
            // Order 0 makes this the outer rule, so the idle runs after the compose rule and the
            // test have finished, even when the test fails.
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() = useHost()

    // An activity left open would keep running into the next test.
    @After
    fun tearDown() {
        scenario?.close()
    }

    /**
     * Keeps the scenario so that tearDown closes it.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /**
     * Waits up to 5 s and throws when no node with the text appears, so it doubles as an
     * assertion.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 5_000)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun logInShowsTipErrorAndAccount() {
        launch()
        waitFor(SessionStore.FIRST_TIP)
        rule.onNodeWithText("账号 name#tag").performTextInput("demo#9178")
        rule.onNodeWithText("账号密码").performTextInput("wrong-password")
        click("登录")
        waitFor("关闭")
        click("关闭")
        rule.onNodeWithText("关闭").assertDoesNotExist()
        // Replaces the wrong password in the field rather than adding to it.
        rule.onNodeWithText("账号密码").performTextReplacement("demo-password")
        click("登录")
        waitFor("demo #9178")
        // demo#9178 has no active plan on the stub server, so this notice shows once the account
        // is logged in.
        waitFor("未挂载有效套餐，请前往 United Portal")
    }

    @Test
    fun createAccountRefusesShortPassword() {
        launch()
        click("创建账号")
        click("已有账号，返回登录")
        rule.onNodeWithText("登录").assertExists()
        click("创建账号")
        // new followed by up to eight random digits, so repeated runs ask to create different
        // names.
        val name = "new${(0..99_999_999).random()}"
        rule.onNodeWithText("账号 name#tag").performTextInput("$name#1")
        rule.onNodeWithText("密码（至少 8 位）").performTextInput("short")
        click("创建账号")
        // short has 5 characters, fewer than the 8 required, so the form shows this error instead
        // of opening the account.
        rule.onNodeWithText("密码至少 8 位").assertExists()
        rule.onNodeWithText("密码（至少 8 位）").performTextReplacement("long-password")
        click("创建账号")
        waitFor("$name #1")
    }

    @Test
    fun logInAgainWithPassword() {
        val session = signIn(app, "demo#9178", "demo-password")
        // Stores the session marked login_required, so the screen opens asking for the password
        // again.
        SessionStore(app).commitRefreshedSession(session, session.copy(access = AccessInfo(false, "login_required")))
        launch()
        waitFor("重新登录")
        rule.onNodeWithText("账号密码").performTextInput("demo-password")
        click("重新登录")
        rule.waitUntilDoesNotExist(hasText("重新登录"), 5_000)
        rule.onNodeWithText("demo #9178").assertExists()
    }

    @Test
    fun accountRefreshAndSyncShowServerProfile() {
        val store = SessionStore(app)
        signIn(app, "demo#9178", "demo-password")
        // 5L shl 30 is 5 GiB of usage, shown as 5.0 GB, while the server's figure shows as 0.0 GB.
        val stale = { store.load()!!.let { it.copy(subscription = it.subscription.copy(usedBytes = 5L shl 30)) } }
        store.commitRefreshedSession(store.load()!!, stale())
        launch()
        // The periodic account refresh on start saves the server's figures, and the screen follows.
        waitFor("已用 0.0 GB / 0.0 GB")
        // Writing the stale copy while the screen is open must reach the screen; 同步 then fetches
        // the server's figures again.
        store.commitRefreshedSession(store.load()!!, stale())
        waitFor("已用 5.0 GB / 0.0 GB")
        click("同步")
        waitFor("已用 0.0 GB / 0.0 GB")
    }

    @Test
    fun switchNodeWhileStopped() {
        signIn(app, "demo#9178", "demo-password")
        launch()
        waitFor("Kuala Lumpur, Malaysia")
        // Clicking the current node opens the node list; choosing Singapore must close it and
        // store sg-edge as the connection's node.
        click("Kuala Lumpur, Malaysia")
        waitFor("Tokyo, Japan")
        click("Singapore")
        rule.waitUntilDoesNotExist(hasText("Tokyo, Japan"), 5_000)
        rule.onNodeWithText("Singapore").assertExists()
        assertEquals("sg-edge", SessionStore(app).load()!!.connection.nodeId)
    }

    @Test
    fun updateNoticeDownloadsAndDismisses() {
        launch()
        waitFor("下载")
        // The update notice shows even with no account; its download button starts an activity for
        // the APK link.
        click("下载")
        assertEquals(
            "https://download.client.example/android/client-0.3.0-arm64.apk",
            shadowOf(app).nextStartedActivity.dataString,
        )
        click("稍后")
        rule.waitUntilDoesNotExist(hasText("下载"), 5_000)
    }

    @Test
    fun unreadableSessionShowsErrorAndRetryLoadsIt() {
        signIn(app, "demo#9178", "demo-password")
        val preferences = app.getSharedPreferences("client", Context.MODE_PRIVATE)
        val saved = preferences.getString("session", null)
        // A value that can't be read shows the error and a retry button; restoring the real value
        // before 重试 lets the reload succeed.
        preferences.edit().putString("session", "unreadable").commit()
        launch()
        waitFor("暂时无法读取已保存的账号，请解锁设备后重试")
        preferences.edit().putString("session", saved).commit()
        click("重试")
        waitFor("demo #9178")
        rule.onNodeWithText("暂时无法读取已保存的账号，请解锁设备后重试").assertDoesNotExist()
    }

    @Test
    fun portalLinkOpensBrowser() {
        launch()
        click("管理账号与订阅 ↗")
        assertEquals(PORTAL_URL, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun autoConnectIsKeptAndConnectsOnOpen() {
        useHost(18081)
        signIn(app, "paid#1001", "paid-password")
        launch().use {
            waitFor("paid #1001")
            // use closes this first activity; turning the switch on stores auto_connect without
            // starting any activity.
            rule.onNode(isToggleable()).performClick()
        }
        assertNull(shadowOf(app).peekNextStartedActivity())
        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("auto_connect", false))
        val scenario = launch()
        // Opening connects: the VPN consent is asked for, and the service starts once it is given.
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        // Answers the consent request with RESULT_OK on the activity that made it, which must then
        // start TunnelService.
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, null) }
        assertEquals(TunnelService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
