package mx.com.calnetia.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mx.com.calnetia.android.AppContainer

class AppViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(container) as T
}

class PosViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PosViewModel(container) as T
}
