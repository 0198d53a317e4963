/*
 * Holds one remote user; only avatarUrl has a default, empty.
 */
package mx.com.calnetia.android.data.remote

data class ApiUser(
    val id: Long,
    val accountId: Long,
    val name: String,
    val email: String,
    val role: String,
    val avatarUrl: String = ""
)
