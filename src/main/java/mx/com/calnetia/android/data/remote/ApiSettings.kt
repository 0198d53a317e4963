/*
 * Holds remote store settings; every field has a default, so an instance can be built with no
 * arguments.
 */
package mx.com.calnetia.android.data.remote

data class ApiSettings(
    val storeName: String = "CalneTia",
    val taxEnabled: Boolean = false,
    val taxPercent: Double = 0.0,
    val lowStockThreshold: Double = 3.0,
    val currency: String = "MXN",
    val ticketFooter: String = "",
    val timezone: String = "America/Mexico_City",
    val offlineEnabled: Boolean = true
)
