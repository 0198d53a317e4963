/*
 * Launches MainActivity under Robolectric and passes once a node containing "Demo" appears within
 * ten seconds, which shows that the login screen has rendered.
 */
package mx.com.calnetia.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutStartShowsTheLogin() {
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Demo", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Demo", substring = true).assertExists()
    }
}
