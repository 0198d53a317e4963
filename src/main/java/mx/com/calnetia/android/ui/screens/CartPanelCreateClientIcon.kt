/*
 * Draws the person-add icon in the theme's primary color, sized 17 dp when compact and 19 dp
 * otherwise.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

internal class CartPanelCreateClientIcon(private val compact: Boolean) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The content description "Crear cliente" is what accessibility services announce, since
        // the icon carries no visible label.
        Icon(
            Icons.Default.PersonAdd,
            contentDescription = "Crear cliente",
            modifier = Modifier.size(if (compact) 17.dp else 19.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

}
