/*
 * Draws one category chip as a lazy list item. It reads items[index], compares it with
 * state.category to decide whether it is selected, and styles the background, border, icon tint
 * and font weight from that. A click calls viewModel.setCategory with the item, so after the state
 * updates, this chip draws as selected on the next recomposition. The compact flag only shrinks
 * the padding, icon size and font size.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel
import mx.com.calnetia.android.ui.theme.guendaSoftGreen

@Composable
internal fun LazyItemScope.CategoryRowItem(
  items: List<String>,
  state: PosUiState,
  viewModel: PosViewModel,
  compact: Boolean,
  index: Int,
) {
    val item = items[index]
    // Selection uses plain string equality, so two entries with the same text would both show as
    // selected.
    val selected = state.category == item

    // Keyed on viewModel and item, so the click lambda survives recomposition and is rebuilt only
    // when one of them changes; index is not needed as a key because item already reflects it.
    val onClick: () -> Unit = remember(viewModel, item) {
    { viewModel.setCategory(item) }
}

    val shape = RoundedCornerShape(11.dp)

    val chipBackground = if (selected) guendaSoftGreen else MaterialTheme.colorScheme.surface

    // A selected chip gets the primary colour at 20% alpha as a faint border; an unselected one
    // uses the theme outline.
    val chipBorder = if (selected) {
    MaterialTheme.colorScheme.primary.copy(0.20f)
} else {
    MaterialTheme.colorScheme.outline
}

    Surface(
      modifier = Modifier.clickable(onClick = onClick),
      shape = shape,
      color = chipBackground,
      border = BorderStroke(1.dp, chipBorder)
    ) {
        Row(
          modifier = Modifier.padding(
            horizontal = if (compact) 9.dp else 12.dp,
            vertical = if (compact) 6.dp else 7.dp
          ),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the exact text "Más vendidos" gets the offer icon, and every other category
            // gets the inventory icon; the null contentDescription marks the icon as decorative
            // beside the text.
            Icon(if (item == "Más vendidos") Icons.Default.LocalOffer else Icons.Default.Inventory2, contentDescription = null, modifier = Modifier.size(if (compact) 13.dp else 15.dp), tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(5.dp))
            Text(
              item,
              fontSize = (if (compact) 9 else 10).sp,
              fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
              maxLines = 1
            )
        }
    }
}
