/*
 * Opens a group's notice list from the notice row on GroupInfoActivity and checks it in Compose.
 * The row must start ComposeActivity. The list must show the notice titled Welcome with its pinned
 * marker ("[置顶]") and its publisher line. Tapping the notice must switch to a detail view that
 * shows its body.
 */
package com.lanbevex.compose.pages.group_notice

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanbevex.compose.ComposeActivity
import com.renvovan.rbchat.AppStart
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.sns_group.GroupInfoActivity
import com.renvovan.rbchat.network.http.HttpRestHelper
import app.image.IntentFactory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class GroupNoticeListPageTest {

    private val compose = createEmptyComposeRule()

    /** The settings point at the server stand-in before the compose rule brings up the app (AppConfig reads them once). */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                AppStart.useServerStandIn()
                base.evaluate()
            }
        }
    }).around(compose)

    @Test
    fun listsTheGroupsNoticesFromTheGroupInfoPageAndOpensOne() {
        AppStart.logIn("alice@example.com", "alice123")
        // The group is fetched from the server and parsed, so the info page opens with data the
        // server actually holds.
        val team = HttpRestHelper.parseGroupEntity(HttpRestHelper.submitGetGroupInfo("0000000001", "400001").returnValue as String)
        val info = Robolectric.buildActivity(GroupInfoActivity::class.java,
            IntentFactory.newGroupInfoIntent(RuntimeEnvironment.getApplication(), team)).setup().get()
        info.findViewById<android.view.View>(R.id.groupchat_groupinfo_notice_LL)!!.performClick()
        val started = shadowOf(info).nextStartedActivity
        assertEquals(ComposeActivity::class.java.name, started.component!!.className)

        // The compose rule only sees activities launched during the test, so the intent read from
        // the shadow is launched here.
        ActivityScenario.launch<ComposeActivity>(started)
        // Allows up to 10 seconds for the list to load before the marker and publisher line are
        // checked.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Welcome").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("[置顶]").assertExists()
        compose.onNodeWithText("Alice 发布于", substring = true).assertExists()

        compose.onNodeWithText("Welcome").performClick()
        // Leaving the list is shown by the pinned marker disappearing. The body text must then
        // appear while the title stays visible on the detail view.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("[置顶]").fetchSemanticsNodes().isEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Team meeting every Monday at 10:00.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Welcome").assertExists()
    }
}
