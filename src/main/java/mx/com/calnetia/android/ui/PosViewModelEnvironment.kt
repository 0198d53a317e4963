package mx.com.calnetia.android.ui

import mx.com.calnetia.android.core.PrinterSettings
import mx.com.calnetia.android.core.UserSession
import mx.com.calnetia.android.data.repository.PosRepositoryState

/**
 * Combines the session, repository state and printer settings into a [PosViewModel.Environment].
 */
private fun buildEnvironment(
    session: UserSession,
    repository: PosRepositoryState,
    printerSettings: PrinterSettings,
) = PosViewModel.Environment(
    session = session,
    repository = repository,
    printerSettings = printerSettings,
)
