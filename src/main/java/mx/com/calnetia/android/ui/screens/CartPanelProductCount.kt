/*
 * Shows how many products the cart holds as a single bold line in the primary color, with sizing
 * chosen by the compact flag.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import mx.com.calnetia.android.ui.PosUiState

internal class CartPanelProductCount(
    private val state: PosUiState,
    private val compact: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The number is the size of repository.cart, so an empty cart reads "0 producto(s)".
        // Compact layouts use 8 dp horizontal padding and 8 sp text, others use 10 dp and 9 sp.
        Text(
            "${state.repository.cart.size} producto(s)",
            modifier = Modifier.padding(horizontal = if (compact) 8.dp else 10.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = if (compact) 8.sp else 9.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }

}
