/*
 * Covers the app shell on a phone: login refusals and remembering, demo entry and logout, and
 * switching stores while the ShopServer is down and then up. It also checks the sync button and
 * the sections filled from the server's seed data. The other classes check that remembered
 * credentials fill the login on the next start and that a wide window shows its top bar and rail.
 */
package mx.com.calnetia.android.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mx.com.calnetia.android.core.CredentialStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A phone 320 dp wide, Robolectric's default width: a wider one freezes its dialogs that hold text fields.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h780dp")
class ShellTest : AppUiTest() {
    @Test
    fun loginShowsItsRefusalsThenSignsInRemembersAndBootstraps() {
        // Tapping Entrar with both fields empty must give the email message first.
        tap("Entrar")
        waitFor("Escribe tu correo electrónico.")
        login(password = "otra")
        waitFor("Correo o contraseña incorrectos.")
        // A rotation recreates the screen; the message stays until the credentials are edited.
        compose.activityRule.scenario.recreate()
        waitFor("Entrar")
        until("the refusal is still shown") { compose.waitForIdle(); compose.onAllNodesWithText("Correo o contraseña incorrectos.").fetchSemanticsNodes().isNotEmpty() }
        type("Correo", "ana@tienda.mx")
        waitGone("Correo o contraseña incorrectos.")
        type("Contraseña", "secreto123")
        // The login form's only toggleable node is the remember option; the credential store
        // assertions below need it on.
        compose.onNode(isToggleable()).performClick()
        tap("Entrar")
        // Both texts come from the ShopServer seed: store 1's name and one of its products.
        waitFor("Sucursal Centro")
        waitFor("Agua natural 1 L")
        assertEquals("ana@tienda.mx", container.credentialStore.load().email)
        assertTrue(container.credentialStore.load().remember)
        // Store 1 has a 16 % tax in the seed, and the session gets it only after the bootstrap
        // ends, so the test waits.
        until("the store's tax is saved") { runBlocking { container.sessionStore.session.first().taxPercent } == 16.0 }
    }

    @Test
    fun demoSignsInWithoutAServerAndLogoutClearsEverything() {
        enterDemo()
        waitFor("La Herencia")
        val deviceId = runBlocking { container.sessionStore.session.first().deviceId }
        tapIcon("Ajustes")
        tap("Cerrar sesión")
        waitFor("Entrar")
        // Logout wipes the local tables but keeps the device id, as the assertions below check.
        until("the local tables are wiped") { runBlocking { container.database.products().count() } == 0 }
        runBlocking {
            val session = container.sessionStore.session.first()
            assertFalse(session.authenticated)
            assertEquals(deviceId, session.deviceId)
        }
    }

    @Test
    fun switchingStoreBootstrapsItOrRestoresThePreviousOne() {
        login()
        waitFor("Agua natural 1 L")
        // With the server stopped, the switch fails with the HTTP client's connection error and
        // the session must stay on store 1.
        server.stop()
        tap("Sucursal Centro")
        tap("Sucursal Norte")
        waitFor("Failed to connect", substring = true)
        assertEquals(1L, runBlocking { container.sessionStore.session.first().storeId })
        tapIcon("Descartar")
        // start() opens a new HttpServer on the same port, and the server object's in-memory data
        // is unchanged.
        server.start()
        tap("Sucursal Centro")
        tap("Sucursal Norte")
        waitFor("Sucursal Norte")
        until("store 2 is selected") { runBlocking { container.sessionStore.session.first().storeId } == 2L }
        // Store 2 sells Agua natural 1 L for 13.00 in the seed, so the catalog shown is the new
        // store's.
        waitFor("$13.00", substring = true)
    }

    @Test
    fun syncButtonPushesWhatIsPendingAndSectionsShowTheirData() {
        login()
        waitFor("Agua natural 1 L")
        tap("Clientes")
        waitFor("Luis Ramírez")
        tap("Nuevo cliente")
        type("Nombre", "Rosa Díaz")
        tap("Guardar")
        waitFor("Rosa Díaz")
        // A tap while the sync started by signing in still runs is ignored, so wait for it to end.
        until("no sync is running") { compose.onAllNodes(hasContentDescription("Sincronizar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tapIcon("Sincronizar")
        // The new client travels in a push and lands in the server's client map.
        until("the new client reaches the server") { server.clients.values.any { it.name == "Rosa Díaz" } }
        tap("Más")
        waitFor("Al día")
        tap("Stock bajo")
        // Frijol 1 kg has stock 2, under its low-stock threshold of 5.
        waitFor("Frijol 1 kg")
        tap("Inventario")
        type("Buscar en inventario", "Tel")
        // "Tel" matches Teléfono básico but not the beer.
        waitFor("Teléfono básico")
        waitGone("Cerveza clara 355 ml")
        tap("Caja")
        // No cash session has been opened on the server for store 1, so the register shows closed.
        waitFor("Caja cerrada")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h780dp")
class RememberedLoginTest : AppUiTest() {
    /**
     * beforeStart runs inside the outer rule after stored credentials are cleared and before the
     * activity starts, so the saved pair fills the form on its first display.
     */
    override fun beforeStart() = CredentialStore(context).save("ana@tienda.mx", "secreto123")

    @Test
    fun rememberedCredentialsFillTheLoginOnTheNextStart() {
        waitFor("ana@tienda.mx")
        tap("Entrar")
        waitFor("Sucursal Centro")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class WideShellTest : AppUiTest() {
    @Test
    fun wideWindowHasTheTopBarAndRailAndMessagesCanBeDismissed() {
        enterDemo()
        // On a wide window the register state sits in the top bar and opens the cash section.
        tap("Caja abierta")
        waitFor("Retiro")
        tap("Vender")
        tap("Promociones")
        waitFor("Las promociones se administran desde la versión web.")
        tapIcon("Descartar")
        waitGone("Las promociones se administran desde la versión web.")
        tap("Ajustes")
        waitFor("Impresora Bluetooth")
    }

    /**
     * The method's qualifiers replace the class's, giving a window only 400 dp tall, where the
     * Demo button must be scrolled to before it is displayed.
     */
    @Test
    @Config(qualifiers = "w1280dp-h400dp-land")
    fun loginFormScrollsOnAShortWideWindow() {
        waitFor("Entrar")
        compose.onNodeWithText("Demo").performScrollTo().assertIsDisplayed()
    }
}
