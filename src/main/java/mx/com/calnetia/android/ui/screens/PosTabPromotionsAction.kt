/*
 * Supplies the "Promociones" tab as lazy-list item content: a composable function of LazyItemScope
 * that forwards purple styling, the compact flag and onPromotions to ActionTab.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.runtime.Composable
import kotlin.Unit

internal class PosTabPromotionsAction(
    private val compact: Boolean,
    private val onPromotions: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ActionTab(
            title = "Promociones",
            icon = Icons.Default.LocalOffer,
            accent = TabPurple,
            background = TabPurpleSoft,
            border = TabPurple.copy(alpha = 0.28f),
            compact = compact,
            onClick = onPromotions
        )
    }
}
