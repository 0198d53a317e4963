/*
 * Draws a forward arrow in the primary color with a null content description, so accessibility
 * services treat it as decoration.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CartPanelArrowIcon(
    private val compact: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Padding is applied before size, so the arrow body is 15 dp (compact) or 18 dp with 6 or
        // 8 dp on each side. That gives 15 + 2·6 = 27 dp or 18 + 2·8 = 34 dp overall.
        Icon(
            Icons.Default.ArrowForward,
            contentDescription = null,
            modifier = Modifier
                .padding(if (compact) 6.dp else 8.dp)
                .size(if (compact) 15.dp else 18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

}
