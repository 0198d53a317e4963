package mx.com.calnetia.android.ui

/** Builds the full [PosUiState] from the environment and the primary and secondary inputs. */
private fun buildState(
    environment: PosViewModel.Environment,
    primaryInputs: PosViewModel.PrimaryInputs,
    secondaryInputs: PosViewModel.SecondaryInputs,
) = PosUiState(
    session = environment.session,
    repository = environment.repository,
    query = primaryInputs.query,
    category = primaryInputs.category,
    selectedClientId = primaryInputs.clientId,
    paymentMethod = primaryInputs.payment,
    mixedCash = primaryInputs.mixedCash,
    mixedCard = primaryInputs.mixedCard,
    mixedTransfer = primaryInputs.mixedTransfer,
    discount = primaryInputs.discount,
    notes = secondaryInputs.notes,
    busy = secondaryInputs.busy,
    message = secondaryInputs.message,
    lastSale = secondaryInputs.lastSale,
    printerSettings = environment.printerSettings,
    pairedPrinters = secondaryInputs.pairedPrinters,
)
