/*
 * Supplies the "POS" tab as lazy-list item content. It is filled with the theme's primary colour
 * and uses a white accent, and unlike its sibling tabs it takes no callback.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class PosTabPosAction(
    private val compact: Boolean
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ActionTab(
            title = "POS",
            icon = Icons.Default.PointOfSale,
            accent = Color.White,
            background = MaterialTheme.colorScheme.primary,
            border = MaterialTheme.colorScheme.primary,
            compact = compact,
            onClick = {}
        )
    }
}
