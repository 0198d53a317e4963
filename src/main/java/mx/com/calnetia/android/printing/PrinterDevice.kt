/*
 * Pairs a display name with the Bluetooth address that print connects to.
 */
package mx.com.calnetia.android.printing

data class PrinterDevice(val name: String, val address: String)
