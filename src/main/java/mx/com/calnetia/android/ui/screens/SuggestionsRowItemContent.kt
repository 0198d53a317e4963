/*
 * Shows one catalog suggestion as a pill chip with the product name; tapping it passes the product
 * to selectCatalogSuggestion.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.ui.PosViewModel
import mx.com.calnetia.android.ui.theme.GuendaSoftGreen

/**
 * The compact flag shrinks padding and text: 8 by 5 dp with 7 sp, versus 10 by 6 dp with 8 sp.
 */
@Composable
internal fun SuggestionChipCompact(product: ProductEntity, viewModel: PosViewModel, compact: Boolean) {
    // A 50 percent corner radius rounds the chip's ends fully, and the whole surface takes the
    // tap.
    Surface(
        modifier = Modifier.clickable { viewModel.selectCatalogSuggestion(product) },
        shape = RoundedCornerShape(50),
        color = GuendaSoftGreen.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
    ) {
        // maxLines = 1 keeps a long product name to a single line.
        Text(
            text = product.name,
            modifier = Modifier.padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 5.dp else 6.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            fontSize = if (compact) 7.sp else 8.sp,
            maxLines = 1
        )
    }
}
