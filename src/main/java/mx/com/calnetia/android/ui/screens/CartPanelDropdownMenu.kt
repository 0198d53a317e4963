/*
 * Fills the ticket options dropdown with three entries: cash withdrawal, pending tickets and clear
 * cart. Each click first clears showTicketMenu and then raises the flag for its own dialog, so the
 * menu closes as the dialog opens. Withdrawal is enabled only while currentCash is non-null, and
 * clearing only while the cart has items; the pending-tickets entry is always enabled.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import mx.com.calnetia.android.ui.PosUiState

internal class CartPanelDropdownMenu(
    private val state: PosUiState,
    private val showTicketMenu: MutableState<Boolean>,
    private val showWithdrawal: MutableState<Boolean>,
    private val showPendingTickets: MutableState<Boolean>,
    private val showClearConfirm: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // hasCash and hasCart are read on every composition, so the enabled states follow whatever
        // state is passed in.
        val hasCash = state.currentCash != null
        // remember with no keys builds each click lambda once and reuses it across recompositions.
        DropdownMenuItem(
            text = withdrawalMenuText,
            onClick = remember {
                {
                    showTicketMenu.value = false
                    showWithdrawal.value = true
                }
            },
            leadingIcon = withdrawalMenuIcon,
            enabled = hasCash
        )
        DropdownMenuItem(
            text = pendingTicketsMenuText,
            onClick = remember {
                {
                    showTicketMenu.value = false
                    showPendingTickets.value = true
                }
            },
            leadingIcon = pendingTicketsMenuIcon
        )
        // An empty cart disables this entry, so the clear confirmation cannot be opened when there
        // is nothing to clear.
        val hasCart = !state.repository.cart.isEmpty()
        DropdownMenuItem(
            text = clearCartMenuText,
            onClick = remember {
                {
                    showTicketMenu.value = false
                    showClearConfirm.value = true
                }
            },
            leadingIcon = clearCartMenuIcon,
            enabled = hasCart
        )
    }

}
