/*
 * Keeps the signed-in user's profile, the active and available stores, the sync cursor and the tax
 * and currency settings in a Preferences DataStore, and exposes them as a `UserSession` flow. Each
 * mutator runs one DataStore edit transaction, so collectors of `session` see the change only
 * after that edit commits. Authentication is not stored: demo mode counts as signed in, and
 * otherwise `SecureTokenStore` decides. The device id is created lazily and kept across
 * `clearSession`, while saving a remote session or selecting a store resets the sync cursor to
 * empty.
 */
package mx.com.calnetia.android.core

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class SessionStore(
    private val context: Context,
    private val tokenStore: SecureTokenStore,
) {
    val session: Flow<UserSession> =
        context.sessionDataStore.data.map { preferences ->
            val isDemo = preferences[Keys.demo] ?: false
            val deviceId = preferences[Keys.deviceId].orEmpty()
            // Short-circuit means `tokenStore` is not consulted in demo mode; the result is
            // re-evaluated only when the DataStore emits, not when the token store alone changes.
            val isAuthenticated = isDemo || tokenStore.hasSession()
            UserSession(
                authenticated = isAuthenticated,
                demoMode = isDemo,
                userId = preferences[Keys.userId] ?: 0L,
                accountId = preferences[Keys.accountId] ?: 0L,
                userName = preferences[Keys.userName].orEmpty(),
                userEmail = preferences[Keys.userEmail].orEmpty(),
                role = preferences[Keys.role].orEmpty(),
                storeId = preferences[Keys.storeId] ?: 0L,
                storeName = preferences[Keys.storeName].orEmpty(),
                availableStores = decodeStores(preferences[Keys.storesJson].orEmpty()),
                deviceId = deviceId,
                syncCursor = preferences[Keys.syncCursor].orEmpty(),
                taxEnabled = preferences[Keys.taxEnabled] ?: false,
                taxPercent = preferences[Keys.taxPercent]?.toDoubleOrNull() ?: 0.0,
                currency = preferences[Keys.currency] ?: "MXN",
                timezone = preferences[Keys.timezone] ?: "America/Mexico_City",
            )
        }

    /**
     * Reading and writing inside one edit means concurrent callers, serialized by DataStore, all
     * get the same id: the first generates and stores a UUID, and later calls return the stored
     * one.
     */
    suspend fun ensureDeviceId(): String {
        var id = ""
        context.sessionDataStore.edit { preferences ->
            id = preferences[Keys.deviceId].orEmpty()
            if (id.isBlank()) {
                id = UUID.randomUUID().toString()
                preferences[Keys.deviceId] = id
            }
        }
        // `id` is assigned inside the edit lambda, so it holds the final value only after `edit`
        // returns.
        return id
    }

    suspend fun saveRemoteSession(
        userId: Long,
        accountId: Long,
        userName: String,
        userEmail: String,
        role: String,
        storeId: Long,
        storeName: String,
        availableStores: List<AvailableStore>,
    ) {
        // Tax, currency, timezone and device id are not written here, so they keep whatever values
        // were stored before until `updateBootstrap` sets them.
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.demo] = false
            preferences[Keys.userId] = userId
            preferences[Keys.accountId] = accountId
            preferences[Keys.userName] = userName
            preferences[Keys.userEmail] = userEmail
            preferences[Keys.role] = role
            preferences[Keys.storeId] = storeId
            preferences[Keys.storeName] = storeName
            preferences[Keys.storesJson] = encodeStores(availableStores)
            // A new session starts with an empty cursor rather than one left over from a previous
            // user or store.
            preferences[Keys.syncCursor] = ""
        }
    }

    suspend fun enterDemoMode() {
        // This runs as its own edit before the demo edit, so the same id is written back again in
        // the edit below.
        val deviceId = ensureDeviceId()
        val demoStores = listOf(AvailableStore(id = 1L, name = "La Herencia", code = "DEMO"))
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.demo] = true
            preferences[Keys.userId] = 1L
            preferences[Keys.accountId] = 1L
            preferences[Keys.userName] = "Juan Pérez"
            preferences[Keys.userEmail] = "demo@pos.example"
            preferences[Keys.role] = "Administrador"
            preferences[Keys.storeId] = 1L
            preferences[Keys.storeName] = "La Herencia"
            preferences[Keys.storesJson] = encodeStores(demoStores)
            preferences[Keys.deviceId] = deviceId
            preferences[Keys.taxEnabled] = true
            preferences[Keys.taxPercent] = "16.0"
            preferences[Keys.currency] = "MXN"
            preferences[Keys.timezone] = "America/Mexico_City"
        }
    }

    suspend fun updateAvailableStores(stores: List<AvailableStore>) {
        // An empty list is ignored, so the previously stored stores remain.
        if (stores.isEmpty()) return
        // `distinctBy` keeps the first entry for each id; for example, ids 2, 5, 2 become 2, 5.
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.storesJson] = encodeStores(stores.distinctBy { it.id })
        }
    }

    /**
     * The store is not checked against `availableStores`; the cursor is blanked because it belongs
     * to the previous store.
     */
    suspend fun selectStore(store: AvailableStore) {
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.storeId] = store.id
            preferences[Keys.storeName] = store.name
            preferences[Keys.syncCursor] = ""
        }
    }

    suspend fun updateBootstrap(
        storeId: Long,
        storeName: String,
        cursor: String,
        taxEnabled: Boolean,
        taxPercent: Double,
        currency: String,
        timezone: String,
    ) {
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.storeId] = storeId
            preferences[Keys.storeName] = storeName
            preferences[Keys.syncCursor] = cursor
            preferences[Keys.taxEnabled] = taxEnabled
            preferences[Keys.taxPercent] = taxPercent.toString()
            preferences[Keys.currency] = currency
            preferences[Keys.timezone] = timezone
        }
    }

    suspend fun updateCursor(cursor: String) {
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.syncCursor] = cursor
        }
    }

    suspend fun clearSession() {
        // The token is cleared before the preferences, so `hasSession()` already reports signed
        // out when the cleared preferences emit.
        tokenStore.clear()
        context.sessionDataStore.edit { preferences ->
            // The device id survives sign-out.
            val deviceId = preferences[Keys.deviceId]
            preferences.clear()
            // A missing or blank id is not restored, so the next `ensureDeviceId` generates a new
            // one.
            if (!deviceId.isNullOrBlank()) {
                preferences[Keys.deviceId] = deviceId
            }
        }
    }

    /**
     * Each store becomes an object with "id", "name" and "code", the same keys that `decodeStores`
     * reads back.
     */
    private fun encodeStores(stores: List<AvailableStore>): String {
        val json = JSONArray()
        stores.forEach { store ->
            json.put(
                JSONObject()
                    .put("id", store.id)
                    .put("name", store.name)
                    .put("code", store.code),
            )
        }
        return json.toString()
    }

    // Malformed JSON yields an empty list; entries without a positive id are skipped.
    private fun decodeStores(raw: String): List<AvailableStore> {
        // Non-object entries are also skipped, and a missing name falls back to "Sucursal". For
        // example, `[{"id":3},{"id":0},5]` yields one store with id 3, name "Sucursal" and code
        // "".
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val json = JSONArray(raw)
            buildList {
                for (index in 0 until json.length()) {
                    val item = json.optJSONObject(index) ?: continue
                    val id = item.optLong("id", 0L)
                    if (id <= 0L) continue
                    add(
                        AvailableStore(
                            id = id,
                            name = item.optString("name", "Sucursal"),
                            code = item.optString("code", ""),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * These key names are the stored preference names, so renaming one leaves earlier values
     * unread; `taxPercent` is a string key, not a numeric one.
     */
    private object Keys {
        val demo = booleanPreferencesKey("demo")
        val userId = longPreferencesKey("user_id")
        val accountId = longPreferencesKey("account_id")
        val userName = stringPreferencesKey("user_name")
        val userEmail = stringPreferencesKey("user_email")
        val role = stringPreferencesKey("role")
        val storeId = longPreferencesKey("store_id")
        val storeName = stringPreferencesKey("store_name")
        val storesJson = stringPreferencesKey("stores_json")
        val deviceId = stringPreferencesKey("device_id")
        val syncCursor = stringPreferencesKey("sync_cursor")
        val taxEnabled = booleanPreferencesKey("tax_enabled")
        val taxPercent = stringPreferencesKey("tax_percent")
        val currency = stringPreferencesKey("currency")
        val timezone = stringPreferencesKey("timezone")
    }
}
