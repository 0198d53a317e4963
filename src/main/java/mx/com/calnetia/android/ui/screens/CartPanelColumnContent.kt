/*
 * Builds the point-of-sale cart side panel inside a column. From top to bottom it shows a header
 * with the product count and menus, the cart lines or an empty placeholder, quick actions, a
 * totals box, client and payment selectors with a notes field, the checkout and clear buttons, and
 * a warning when no cash register is open. It holds no state of its own: each dialog opens by
 * setting one of the MutableState flags passed in, which the caller must observe, and edits go
 * through viewModel. The compact and veryCompact flags shrink sizes and labels, while veryCompact
 * and phoneInline also hide whole sections.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel
import mx.com.calnetia.android.ui.theme.guendaSoftGreen

@Composable
internal fun ColumnScope.CartPanelColumnContent(
    panelPadding: Dp,
    gap: Dp,
    state: PosUiState,
    itemAreaHeight: Dp,
    viewModel: PosViewModel,
    phoneInline: Boolean,
    veryCompact: Boolean,
    compact: Boolean,
    showCartDialog: MutableState<Boolean>,
    showCreateClient: MutableState<Boolean>,
    showTicketMenu: MutableState<Boolean>,
    showWithdrawal: MutableState<Boolean>,
    showPendingTickets: MutableState<Boolean>,
    showClearConfirm: MutableState<Boolean>,
    showDiscount: MutableState<Boolean>,
    showClients: MutableState<Boolean>,
    showPayment: MutableState<Boolean>,
    showCheckout: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(panelPadding)
    ) { // column
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When both veryCompact and compact are true, veryCompact is checked first, so the
            // title gets 13.sp rather than 15.sp.
            Text(
                text = "Carrito de venta",
                modifier = Modifier.weight(1f),
                fontSize = if (veryCompact) 13.sp else if (compact) 15.sp else 18.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1
            )
            // RoundedCornerShape(50) is a percentage, so the count badge gets fully rounded ends;
            // tapping it opens the cart dialog through showCartDialog.
            Surface(
                modifier = Modifier.clickable { showCartDialog.value = true },
                shape = RoundedCornerShape(
                    50
                ),
                color = guendaSoftGreen
            ) {
                // CartPanelProductCount returns a composable lambda, and the trailing () invokes
                // it at once inside the Surface.
                CartPanelProductCount(state, compact)()
            }
            IconButton(
                onClick = { showCreateClient.value = true },
                modifier = Modifier.size(if (compact) 32.dp else 38.dp)
            ) {
                CartPanelCreateClientIcon(compact)()
            }
            // The Box anchors the DropdownMenu to the options button, so the menu opens next to it
            // rather than at the panel origin.
            Box { // box
                IconButton(
                    onClick = { showTicketMenu.value = true },
                    modifier = Modifier.size(if (compact) 32.dp else 38.dp)
                ) {
                    CartPanelOptionsIcon(compact)()
                }
                // showTicketMenu both opens the menu from the button and closes it on dismissal,
                // so any menu action that should close the menu must reset the same flag.
                DropdownMenu(
                    expanded = showTicketMenu.value,
                    onDismissRequest = { showTicketMenu.value = false }
                ) {
                    // The returned lambda takes the DropdownMenu's ColumnScope, passed as this,
                    // and receives the flags it needs to open the withdrawal, pending-tickets and
                    // clear-confirmation dialogs.
                    CartPanelDropdownMenu(
                        state,
                        showTicketMenu,
                        showWithdrawal,
                        showPendingTickets,
                        showClearConfirm
                    )(this)
                } // DropdownMenu
            } // box
        } // row
        Spacer(Modifier.height(gap))
        // Both branches take the same itemAreaHeight, so the sections below stay in place when the
        // cart switches between empty and non-empty.
        if (state.repository.cart.isEmpty()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(itemAreaHeight),
                shape = RoundedCornerShape(
                    11.dp
                ),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                CartPanelEmptyContent()
            } // surface
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(itemAreaHeight),
                verticalArrangement = Arrangement.spacedBy(
                    1.dp
                )
            ) {
                val cart = state.repository.cart
                // Each key joins ticketId and lineKey, so ticket 7 with line key a becomes "7-a"
                // and a row keeps its identity when lines change; LazyColumn rejects two lines
                // that produce the same key.
                items(cart.size, key = { "${cart[it].ticketId}-${cart[it].lineKey}" }) { index ->
                    CartItemContent(cart, viewModel)(this, index)
                }
            }
        }
        Spacer(Modifier.height(gap))
        // The Spacer after the quick buttons sits inside this branch, so in phoneInline mode only
        // one gap separates the list from the totals box.
        if (!phoneInline) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    5.dp
                ),
                verticalAlignment = Alignment.Top
            ) {
                // Each of the three buttons has weight(1f), so they split the row width into equal
                // thirds whatever their label lengths.
                QuickCartButton(
                    label = "Descuento",
                    icon = Icons.Default.Percent,
                    modifier = Modifier.weight(1f), compact = compact, onClick = { showDiscount.value = true } // QuickCartButton
                )
                // veryCompact shortens these labels; the selector row further down is hidden in
                // that mode, so these buttons are then the only way to open the client and payment
                // dialogs.
                QuickCartButton(
                    label = if (veryCompact) "Cliente" else "Cliente frecuente",
                    icon = Icons.Default.PersonOutline,
                    modifier = Modifier.weight(1f),
                    compact = compact, onClick = { showClients.value = true } // QuickCartButton
                )
                QuickCartButton(
                    label = if (veryCompact) "Pago" else "Pago mixto",
                    icon = Icons.Default.CreditCard,
                    modifier = Modifier.weight(1f),
                    compact = compact, onClick = { showPayment.value = true } // QuickCartButton
                )
            } // row
            Spacer(Modifier.height(gap))
        }
        Surface(
            shape = RoundedCornerShape(
                11.dp
            ),
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outline
            )
        ) {
            // The bordered totals box is drawn in every layout mode, unlike the sections around
            // it.
            CartPanelBorderedContent(compact, phoneInline, state)
        } // surface
        // The selectors, notes field and their gaps appear only when the layout is neither
        // veryCompact nor phoneInline.
        if (!veryCompact && !phoneInline) {
            Spacer(Modifier.height(gap))
            Row(
                horizontalArrangement = Arrangement.spacedBy(
                    6.dp
                ),
                verticalAlignment = Alignment.Top
            ) {
                // With no selected client, the value falls back to "Público en general".
                SelectorBox(
                    label = "Cliente",
                    value = state.selectedClient?.name ?: "Público en general",
                    icon = Icons.Default.PersonOutline,
                    modifier = Modifier.weight(1f),
                    compact = compact,
                    onClick = { showClients.value = true } // SelectorBox
                )
                SelectorBox(
                    label = "Pago",
                    value = state.paymentMethod,
                    icon = Icons.Default.CreditCard,
                    modifier = Modifier.weight(1f),
                    compact = compact,
                    onClick = { showPayment.value = true } // SelectorBox
                )
            } // row
            Spacer(Modifier.height(gap))
            // The field shows state.notes and sends each keystroke to setNotes, so typed text
            // appears only after the view model updates the state.
            OutlinedTextField(
                value = state.notes,
                onValueChange = viewModel::setNotes,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 50.dp else 55.dp),
                label = { CartPanelNotesLabel(compact) },
                placeholder = { CartPanelNotesPlaceholder(compact) },
                leadingIcon = null,
                singleLine = true,
                shape = RoundedCornerShape(
                    11.dp
                )
            )
        }
        // This weighted spacer takes any spare height and pushes the checkout controls to the
        // bottom of the panel; when the content already fills the column it shrinks to zero.
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.height(gap))
        // Checkout only raises showCheckout. It is enabled only with a non-empty cart, an open
        // register (currentCash non-null) and no busy flag; for example, two cart lines with
        // currentCash null leave it disabled.
        Button(
            onClick = { showCheckout.value = true }, // Button
            modifier = Modifier
                .fillMaxWidth()
                .height(if (veryCompact) 42.dp else if (compact) 48.dp else 54.dp),
            enabled = (state.repository.cart.isNotEmpty() && state.currentCash != null && !state.busy),
            shape = RoundedCornerShape(
                11.dp
            )
        ) {
            CartPanelSubmitContent(state, compact)
        } // button
        if (!veryCompact && !phoneInline) {
            Spacer(Modifier.height(6.dp))
            // This button calls clearCart directly; the header menu reaches clearing through the
            // showClearConfirm flag instead.
            OutlinedButton(
                onClick = viewModel::clearCart, // OutlinedButton
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 38.dp else 42.dp),
                enabled = state.repository.cart.isNotEmpty(),
                shape = RoundedCornerShape(
                    11.dp
                )
            ) {
                CartPanelCancelContent(compact)
            } // outlined_button
        }
        // Warning shown while no cash register is open
        if ((state.currentCash == null) && !veryCompact) {
            Spacer(Modifier.height(6.dp))
            // The fill and border use fixed ARGB long values, so this warning does not follow the
            // theme colors. In veryCompact mode the warning is hidden, even though checkout stays
            // disabled for the same reason.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(
                    8.dp
                ),
                color = Color(4294964183L), border = BorderStroke(
                    1.dp,
                    Color(
                        4294038922L
                    )
                )
            ) {
                // Renders the warning text, with sizes chosen by compact.
                CartPanelWarningContent(compact)
            } // surface
        }
    } // column
}
