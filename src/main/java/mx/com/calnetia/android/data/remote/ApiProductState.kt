/*
 * Holds stock, price, label and minimum for one temperature state, as in ApiProduct's nullable
 * ambient and cold fields.
 */
package mx.com.calnetia.android.data.remote

data class ApiProductState(
    val stock: Double = 0.0,
    val price: Double = 0.0,
    val label: String = "",
    val minimum: Double = 0.0,
)
