package mx.com.calnetia.android.ui

import mx.com.calnetia.android.data.local.SaleEntity
import mx.com.calnetia.android.printing.PrinterDevice

/** Combines notes, busy flag, message, last sale and paired printers into a [PosViewModel.SecondaryInputs]. */
private fun buildSecondaryInputs(
    notes: String,
    busy: Boolean,
    message: String?,
    lastSale: SaleEntity?,
    pairedPrinters: List<PrinterDevice>,
) = PosViewModel.SecondaryInputs(
    notes = notes,
    busy = busy,
    message = message,
    lastSale = lastSale,
    pairedPrinters = pairedPrinters,
)
