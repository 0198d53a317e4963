package mx.com.calnetia.android.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Kept top-level so each process holds one DataStore for this file.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "guenda_session")
