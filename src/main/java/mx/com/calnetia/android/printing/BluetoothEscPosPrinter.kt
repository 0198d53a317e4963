/*
 * Lists bonded Bluetooth devices as PrinterDevice entries and sends a byte payload to one of them,
 * chosen by address, over an RFCOMM socket. Both public methods first check the connect
 * permission, which is only demanded from Android S onward. The adapter comes lazily from
 * BluetoothManager and may be null. print runs on the IO dispatcher and returns failures inside a
 * Result instead of throwing.
 */
package mx.com.calnetia.android.printing

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BluetoothEscPosPrinter(private val context: Context) {
    private val adapter by lazy {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    fun pairedPrinters(): List<PrinterDevice> {
        if (!hasConnectPermission()) return emptyList()
        // Any exception while reading bonded devices yields an empty list. Unnamed devices get a
        // fixed label, and sorting ignores case.
        return runCatching {
            adapter?.bondedDevices.orEmpty()
                .map { PrinterDevice(it.name ?: "Impresora Bluetooth", it.address) }
                .sortedBy { it.name.lowercase() }
        }.getOrDefault(emptyList())
    }

    suspend fun print(address: String, bytes: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            check(hasConnectPermission()) { "Falta permiso para conectarse a la impresora Bluetooth." }
            // A malformed address makes getRemoteDevice throw, which ends up as a failed Result.
            val device = adapter?.getRemoteDevice(address) ?: error("Bluetooth no está disponible.")
            val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            try {
                // A failure to cancel discovery is ignored, so it does not stop the print attempt.
                runCatching { adapter?.cancelDiscovery() }
                socket.connect()
                socket.outputStream.use { out ->
                    out.write(bytes)
                    out.flush()
                }
            } finally {
                // Errors while closing the socket are ignored
                runCatching { socket.close() }
            }
        }
    }

    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
