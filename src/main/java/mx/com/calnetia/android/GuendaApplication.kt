package mx.com.calnetia.android

import android.app.Application
import androidx.work.Configuration

/**
 * Holds the AppContainer. It also gives WorkManager its configuration, so WorkManager starts on
 * first use without the libraries' manifest entries.
 */
class GuendaApplication : Application(), Configuration.Provider {
    val container: AppContainer by lazy { AppContainer(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
