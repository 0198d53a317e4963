/*
 * Pairs a category id and name with an updatedAt text.
 */
package mx.com.calnetia.android.data.remote

data class ApiCategory(
    val id: Long,
    val name: String,
    val updatedAt: String = ""
)
