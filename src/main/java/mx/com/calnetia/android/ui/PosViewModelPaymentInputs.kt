package mx.com.calnetia.android.ui

/** Combines the payment method and the mixed payment amounts into a [PosViewModel.PaymentInputs]. */
private fun buildPaymentInputs(
    method: String,
    cash: Double,
    card: Double,
    transfer: Double,
) = PosViewModel.PaymentInputs(
    method = method,
    cash = cash,
    card = card,
    transfer = transfer,
)
