/*
 * Exercises three local stores on the Robolectric application context: the session store backed by
 * the secure token store, the remembered-credentials store, and the network monitor driven through
 * shadowed connectivity callbacks. The session test depends on call order. A session counts as
 * signed in only once tokens are saved, and clearing it must leave the device id untouched.
 */
package mx.com.calnetia.android.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class CoreStoresTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aSavedSessionReadsBackAndSignOutKeepsTheDevice() = runBlocking {
        val tokens = SecureTokenStore(context)
        val store = SessionStore(context, tokens)
        // Clearing first makes the starting state independent of anything already stored.
        store.clearSession()
        val deviceId = store.ensureDeviceId()
        store.saveRemoteSession(7, 3, "Ana", "ana@tienda.mx", "Cajero", 1, "Centro",
            listOf(AvailableStore(1, "Centro", "CEN"), AvailableStore(2, "Norte"), AvailableStore(1, "Centro")))
        // Both lists repeat store id 1, and the expected ids [1, 2] show that duplicates by id are
        // dropped.
        store.updateAvailableStores(listOf(AvailableStore(1, "Centro", "CEN"), AvailableStore(2, "Norte"), AvailableStore(1, "Otra")))
        store.updateBootstrap(1, "Centro", "42", true, 16.0, "MXN", "America/Monterrey")
        // Without tokens the session does not count as signed in.
        assertFalse(store.session.first().authenticated)
        tokens.save("access", "refresh", deviceId)
        val session = store.session.first()
        assertTrue(session.authenticated)
        assertFalse(session.demoMode)
        assertEquals(listOf(1L, 2L), session.availableStores.map { it.id })
        assertEquals("42", session.syncCursor)
        assertTrue(session.taxEnabled)
        assertEquals(16.0, session.taxPercent, 0.0)
        assertEquals("America/Monterrey", session.timezone)
        store.selectStore(AvailableStore(2, "Norte"))
        // Switching to another store empties the sync cursor that updateBootstrap had set to "42".
        assertEquals("", store.session.first().syncCursor)

        store.clearSession()
        val cleared = store.session.first()
        assertFalse(cleared.authenticated)
        assertEquals(0L, cleared.storeId)
        assertEquals(deviceId, cleared.deviceId)
        assertEquals(deviceId, store.ensureDeviceId())
    }

    @Test
    fun rememberedCredentialsAreKeptUntilCleared() {
        val credentials = CredentialStore(context)
        credentials.save(" ana@tienda.mx ", "secreto")
        // The email comes back with its surrounding spaces trimmed and the password unchanged;
        // after clear, load equals a default SavedCredentials().
        assertEquals(SavedCredentials("ana@tienda.mx", "secreto", true), credentials.load())
        credentials.clear()
        assertEquals(SavedCredentials(), credentials.load())
    }

    @Test
    fun theNetworkMonitorFollowsConnectivity() = runBlocking {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val seen = mutableListOf<Boolean>()
        // The Unconfined dispatcher starts collecting inside launch right away, so each emitted
        // value is appended while the callbacks below run. The leading true is the state before
        // any callback.
        val job = launch(Dispatchers.Unconfined) { NetworkMonitor(context).online.collect { seen += it } }
        val network = ShadowNetwork.newInstance(1)
        // The active network info is switched before each callback, so anything the monitor reads
        // while being called back matches the event.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        // Cancelling the endless collect lets runBlocking return, since it waits for its child
        // jobs.
        job.cancel()
        assertEquals(listOf(true, false, true), seen)
    }
}
