package mx.com.calnetia.android.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import mx.com.calnetia.android.AppContainer
import mx.com.calnetia.android.GuendaApplication
import mx.com.calnetia.android.MainActivity
import mx.com.calnetia.android.core.CredentialStore
import mx.com.calnetia.android.core.SecureTokenStore
import mx.com.calnetia.android.core.SessionStore
import mx.com.calnetia.stub.ShopServer
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * Starts MainActivity signed out, with the replacement server on the port the app's setting names
 * and WorkManager's test instance (background work runs only when a test says so).
 */
abstract class AppUiTest {
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected val container: AppContainer get() = (context as GuendaApplication).container
    protected val server = ShopServer(8787)

    private val cleanStart = object : ExternalResource() {
        override fun before() {
            WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            runBlocking { SessionStore(context, SecureTokenStore(context)).clearSession() }
            CredentialStore(context).clear()
            beforeStart()
            server.start()
        }

        override fun after() = server.stop()
    }

    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(cleanStart).around(compose)

    protected open fun beforeStart() {}

    protected fun waitFor(text: String, substring: Boolean = false) =
        until("\"$text\" shows") { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the condition; on a timeout the screen's semantics are printed with the failure. */
    protected fun until(what: String, condition: () -> Boolean) = try {
        // The main looper runs between checks, so work the app posts to it (a coroutine resuming
        // after a database call) goes on while the test waits.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); condition() }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        val roots = compose.onAllNodes(androidx.compose.ui.test.isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString(Int.MAX_VALUE)) }
        throw AssertionError("Not so: $what", timeout)
    }

    protected fun waitGone(text: String, substring: Boolean = false) =
        until("\"$text\" is gone") { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    protected fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring)[0].click()
        compose.waitForIdle()
    }

    protected fun tapIcon(description: String) {
        until("\"$description\" shows") { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description)[0].click()
        compose.waitForIdle()
    }

    /** Taps the newest node with the text: the one in the dialog that opened last. */
    protected fun tapLast(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onLast().click()
        compose.waitForIdle()
    }

    /** Taps a catalog product's card (the chips and cart lines that name it come before or are not clickable). */
    protected fun tapProduct(name: String) {
        waitFor(name)
        compose.onAllNodes(hasClickAction() and hasText(name)).onLast().click()
        compose.waitForIdle()
    }

    protected fun type(label: String, value: String) {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }

    /** Brings a node inside a scrolling list into view before clicking it. */
    private fun SemanticsNodeInteraction.click() {
        runCatching { performScrollTo() }
        // The node's own click action, so a list still settling (a focused field being brought
        // into view) cannot swallow the tap.
        performSemanticsAction(SemanticsActions.OnClick)
    }

    protected fun login(email: String = "ana@tienda.mx", password: String = "secreto123") {
        waitFor("Entrar")
        compose.onNodeWithText("Correo").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput(password)
        tap("Entrar")
    }

    protected fun enterDemo() {
        tap("Demo")
        waitFor("La Herencia")
        until("the demo catalog and register are ready") {
            runBlocking { container.database.cashSessions().getOpen(1, mx.com.calnetia.android.core.Time.today()) != null }
        }
    }
}
