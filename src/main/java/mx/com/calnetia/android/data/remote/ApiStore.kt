/*
 * Holds one remote store record; only id and name lack defaults.
 */
package mx.com.calnetia.android.data.remote

data class ApiStore(
    val id: Long,
    val name: String,
    val code: String = "",
    val businessType: String = "grocery",
    val address: String = "",
    val phone: String = ""
)
