package mx.com.calnetia.android

import android.content.Context
import com.google.gson.Gson
import mx.com.calnetia.android.core.CredentialStore
import mx.com.calnetia.android.core.NetworkMonitor
import mx.com.calnetia.android.core.PrinterStore
import mx.com.calnetia.android.core.SecureTokenStore
import mx.com.calnetia.android.core.SessionStore
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.remote.ApiFactory
import mx.com.calnetia.android.data.repository.AuthRepository
import mx.com.calnetia.android.data.repository.PosRepository
import mx.com.calnetia.android.data.repository.SyncRepository
import mx.com.calnetia.android.printing.BluetoothEscPosPrinter

/** Creates the app's real classes once and hands them to the view models and the sync worker. */
class AppContainer(context: Context) {
    val appContext: Context = context.applicationContext
    val tokenStore = SecureTokenStore(appContext)
    val sessionStore = SessionStore(appContext, tokenStore)
    val credentialStore = CredentialStore(appContext)
    val networkMonitor = NetworkMonitor(appContext)
    val database: AppDatabase = AppDatabase.build(appContext)
    val apiFactory = ApiFactory(appContext.getString(R.string.api_base_url), tokenStore)
    val authRepository = AuthRepository(apiFactory.authApi, tokenStore, sessionStore)
    val posRepository = PosRepository(database, Gson())
    val syncRepository = SyncRepository(database, apiFactory.api, sessionStore)
    val printerStore = PrinterStore(appContext)
    val bluetoothPrinter = BluetoothEscPosPrinter(appContext)
}
