/*
 * Reads and writes the chosen printer and auto-print flag through the shared printerDataStore.
 * Reads go through the settings flow, which maps raw preferences into PrinterSettings. Writes are
 * suspend edit calls, each applied as one transactional update that the flow then emits.
 */
package mx.com.calnetia.android.core

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the chosen printer (and the auto-print flag) in DataStore Preferences.
 */
class PrinterStore(private val context: Context) {

    /**
     * Missing keys fall back to empty strings and false, so a fresh install emits the
     * PrinterSettings() defaults.
     */
    val settings: Flow<PrinterSettings> = context.printerDataStore.data.map { prefs ->
        PrinterSettings(
            name = prefs[Keys.name].orEmpty(),
            address = prefs[Keys.address].orEmpty(),
            autoPrint = prefs[Keys.autoPrint] ?: false,
        )
    }

    suspend fun select(name: String, address: String) {
        // Name and address are written in one edit, so collectors never see one updated without
        // the other.
        context.printerDataStore.edit {
            it[Keys.name] = name
            it[Keys.address] = address
        }
    }

    suspend fun setAutoPrint(enabled: Boolean) {
        context.printerDataStore.edit { it[Keys.autoPrint] = enabled }
    }

    /** Clears the printer and disables auto-print. */
    suspend fun clear() {
        context.printerDataStore.edit {
            it.remove(Keys.name)
            it.remove(Keys.address)
            it[Keys.autoPrint] = false
        }
    }

    private object Keys {
        val name = stringPreferencesKey("printer_name")
        val address = stringPreferencesKey("printer_address")
        val autoPrint = booleanPreferencesKey("auto_print")
    }
}
