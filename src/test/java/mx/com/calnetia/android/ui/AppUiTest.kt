package mx.com.calnetia.android.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

    protected fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach { println(it.config) }
        println(compose.onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString(Int.MAX_VALUE))
        throw AssertionError("\"$text\" does not show", timeout)
    }

    protected fun waitGone(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    protected fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring)[0].performClick()
        compose.waitForIdle()
    }

    protected fun tapIcon(description: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description)[0].performClick()
        compose.waitForIdle()
    }

    protected fun type(label: String, value: String) {
        waitFor(label)
        compose.onNodeWithText(label).performTextReplacement(value)
    }

    protected fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    protected fun login(email: String = "ana@tienda.mx", password: String = "secreto123") {
        waitFor("Entrar")
        compose.onNodeWithText("Correo").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput(password)
        tap("Entrar")
    }

    protected fun enterDemo() {
        tap("Demo")
        waitFor("disp", substring = true)
    }
}
