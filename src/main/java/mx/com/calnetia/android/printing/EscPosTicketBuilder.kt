/*
 * Builds one ESC/POS sale receipt as a byte array for a 32-column printer. It starts with a
 * centered bold store header, then one name line plus a quantity, unit price and amount line per
 * item. Totals, payment details and a centered footer follow, ending in a partial cut. Every piece
 * is appended in order to a single ByteArrayOutputStream: raw control bytes go through raw, and
 * text goes through text, which encodes it in CP850 when available. line pads a label and value to
 * the full width.
 */
package mx.com.calnetia.android.printing

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.NumberFormat
import java.util.Locale
import mx.com.calnetia.android.data.local.SaleEntity
import mx.com.calnetia.android.data.local.SaleItemEntity

object EscPosTicketBuilder {
    private val money: NumberFormat = NumberFormat.getCurrencyInstance(Locale("es", "MX"))
    /**
     * Falls back to UTF-8 when the runtime lacks CP850.
     */
    private val charset: Charset = runCatching { Charset.forName("CP850") }.getOrDefault(Charsets.UTF_8)

    fun saleTicket(
        storeName: String,
        sale: SaleEntity,
        items: List<SaleItemEntity>,
        footer: String = "Gracias por su compra",
    ): ByteArray {
        val stream = ByteArrayOutputStream()
        raw(stream, 0x1B, 0x40) // initialize
        raw(stream, 0x1B, 0x61, 1) // center
        raw(stream, 0x1B, 0x45, 1) // bold
        text(stream, "$storeName\n")
        raw(stream, 0x1B, 0x45, 0)
        // serverId is shown when set, otherwise localNumber.
        text(stream, "Venta #${sale.serverId ?: sale.localNumber}\n")
        text(stream, "--------------------------------\n")
        raw(stream, 0x1B, 0x61, 0)
        items.forEach { item ->
            text(stream, "${item.itemName.take(32)}\n")
            val left = "${formatQty(item.quantity)} x ${money.format(item.priceEach)}"
            val right = money.format(item.quantity * item.priceEach)
            line(stream, left, right)
        }
        text(stream, "--------------------------------\n")
        line(stream, "Subtotal", money.format(sale.subtotal))
        if (sale.discount > 0) line(stream, "Descuento", "-${money.format(sale.discount)}")
        if (sale.tax > 0) line(stream, "Impuesto", money.format(sale.tax))
        raw(stream, 0x1B, 0x45, 1)
        line(stream, "TOTAL", money.format(sale.total))
        raw(stream, 0x1B, 0x45, 0)
        line(stream, "Pago", sale.paymentMethod)
        // The mixed breakdown prints only for a case-insensitive match of Pago mixto, and each
        // part prints only when above zero.
        if (sale.paymentMethod.equals("Pago mixto", ignoreCase = true)) {
            if (sale.mixedCash > 0) line(stream, "  Efectivo", money.format(sale.mixedCash))
            if (sale.mixedCard > 0) line(stream, "  Tarjeta", money.format(sale.mixedCard))
            if (sale.mixedTransfer > 0) line(stream, "  Transferencia", money.format(sale.mixedTransfer))
        }
        line(stream, "Recibido", money.format(sale.amountReceived))
        line(stream, "Cambio", money.format(sale.changeDue))
        text(stream, "\n")
        raw(stream, 0x1B, 0x61, 1)
        text(stream, "${footer.take(120)}\n\n\n")
        raw(stream, 0x1D, 0x56, 0x41, 0x00) // partial cut
        return stream.toByteArray()
    }

    /**
     * Each Int keeps only its low 8 bits when converted to a byte.
     */
    private fun raw(stream: ByteArrayOutputStream, vararg bytes: Int) {
        stream.write(bytes.map { it.toByte() }.toByteArray())
    }

    private fun text(stream: ByteArrayOutputStream, value: String) {
        stream.write(value.toByteArray(charset))
    }

    private fun line(stream: ByteArrayOutputStream, left: String, right: String, width: Int = 32) {
        // Example: Subtotal (8 chars) and $100.00 (7) give 17 spaces, 32 columns in all. A 30-char
        // left gets 1 space and is cut to 24 chars, again 32 columns.
        val spaces = (width - left.length - right.length).coerceAtLeast(1)
        text(stream, left.take(width - right.length - 1) + " ".repeat(spaces) + right + "\n")
    }

    /**
     * Whole values print without decimals, others with up to three: 2.0 gives 2, 1.5 gives 1.5.
     */
    private fun formatQty(value: Double): String =
        if (value % 1.0 == 0.0) value.toInt().toString() else "%.3f".format(Locale.US, value).trimEnd('0').trimEnd('.')
}
