package mx.com.calnetia.android.core

/** Persisted printer preference. [name]/[address] are empty until a device is chosen. */
data class PrinterSettings(
    val name: String = "",
    val address: String = "",
    val autoPrint: Boolean = false,
)
