/*
 * Draws the vertical three-dot icon labelled "Opciones de ticket", sized 17 dp in compact mode and
 * 19 dp otherwise.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CartPanelOptionsIcon(
    private val compact: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // No tint is passed, so this icon takes Icon's default content color rather than the
        // primary color the neighbouring cart icons use.
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "Opciones de ticket",
            modifier = Modifier.size(if (compact) 17.dp else 19.dp)
        )
    }

}
