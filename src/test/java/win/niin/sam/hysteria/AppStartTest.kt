/*
 * Launches MainActivity on the stub host as a cold start and checks that the app is SamApplication
 * with a sing-box directory under its files dir, then that the login form's account field and the
 * first tip are shown.
 */
package win.niin.sam.hysteria

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheLoginFormAndTheFirstTip() {
        useHost()
        ActivityScenario.launch(MainActivity::class.java)
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(app is SamApplication && app.filesDir.resolve("sing-box").isDirectory)
        compose.onNodeWithText("账号 name#tag").assertExists()
        compose.onNodeWithText(SessionStore.FIRST_TIP).assertExists()
    }
}
