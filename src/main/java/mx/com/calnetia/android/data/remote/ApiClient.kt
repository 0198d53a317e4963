/*
 * Describes a client with contact fields, a credit score and rating, and activity flags.
 */
package mx.com.calnetia.android.data.remote

data class ApiClient(
    val id: Long,
    val name: String,
    val phone: String = "",
    val email: String = "",
    val creditScore: Int = 70,
    val creditRating: String = "Bueno",
    val isActive: Boolean = true,
    val isDeleted: Boolean = false,
    val updatedAt: String = ""
)
