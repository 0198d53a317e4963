package mx.com.calnetia.android.core

/** "Remember me" login credentials. */
data class SavedCredentials(
    val email: String = "",
    val password: String = "",
    val remember: Boolean = false,
)
