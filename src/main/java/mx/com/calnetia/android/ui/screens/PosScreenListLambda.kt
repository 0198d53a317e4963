/*
 * Packages the POS screen's list content as a LazyListScope builder object. Each invoke passes the
 * held UI state, view model, dismiss and clear callbacks, and the mutable flags for the ticket
 * menu and dialogs straight to posScreenListItems.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel

internal class PosScreenListLambda(
    private val uiState: PosUiState,
    private val showTicketMenu: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val viewModel: PosViewModel,
    private val showWithdrawal: MutableState<Boolean>,
    private val showPendingTickets: MutableState<Boolean>,
    private val selectedIndex: MutableIntState,
    private val showClearConfirm: MutableState<Boolean>,
    private val showPayment: MutableState<Boolean>,
    private val showDiscount: MutableState<Boolean>,
    private val onClear: () -> Unit
) : (LazyListScope) -> Unit {
    /**
     * The flags are passed as MutableState holders, not values, so writes made inside
     * posScreenListItems land in the same holders the caller owns.
     */
    override fun invoke(scope: LazyListScope) {
        posScreenListItems(uiState, showTicketMenu, onDismiss, viewModel, showWithdrawal, showPendingTickets, selectedIndex, showClearConfirm, showPayment, showDiscount, onClear, scope)
    }
}
