/*
 * Draws the checkout confirm button and passes on the amount to charge: a non-cash sale always
 * confirms state.total, and a cash sale confirms the entered amount.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import mx.com.calnetia.android.ui.PosUiState

@Composable
internal fun CheckoutDialogConfirmButton(
  onConfirm: (Double) -> Unit,
  isCash: Boolean,
  amount: Double,
  state: PosUiState,
  isMixed: Boolean,
  mixedValid: Boolean,
) {
    val onClick: () -> Unit = remember(onConfirm, isCash, amount, state) {
    {
        onConfirm(if (!isCash) state.total else amount)
    }
}

    // Cash needs amount ≥ total, so 95.0 against a 100.0 total stays disabled; otherwise only a
    // mixed payment is gated, by mixedValid.
    val enabled = if (isCash) amount >= state.total else !isMixed || mixedValid

    Button(
      onClick = onClick,
      enabled = enabled
    ) {
        Text("Confirmar cobro")
    }
}
