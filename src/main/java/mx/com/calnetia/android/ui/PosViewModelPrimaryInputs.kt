package mx.com.calnetia.android.ui

/** Combines the search filters, the payment inputs and the discount into a [PosViewModel.PrimaryInputs]. */
private fun buildPrimaryInputs(
    query: String,
    category: String,
    clientId: Long?,
    inputs: PosViewModel.PaymentInputs,
    discount: Double,
) = PosViewModel.PrimaryInputs(
    query = query,
    category = category,
    clientId = clientId,
    payment = inputs.method,
    mixedCash = inputs.cash,
    mixedCard = inputs.card,
    mixedTransfer = inputs.transfer,
    discount = discount,
)
