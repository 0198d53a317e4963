/*
 * Holds one remote product variant; any omitted optional field defaults to empty text or zero.
 */
package mx.com.calnetia.android.data.remote

data class ApiProductVariant(
    val id: Long,
    val name: String,
    val sku: String = "",
    val barcode: String = "",
    val price: Double = 0.0,
    val cost: Double = 0.0,
    val stock: Double = 0.0
)
