/*
 * Draws one pill-shaped clickable Surface per category into the caller's FlowRow, so chips wrap
 * onto new lines as width runs out. The chip equal to selected by string equality gets the soft
 * green fill, primary border and bold primary text, while the others use surface colours and
 * medium weight. Tapping only reports the category through onSelect, and the highlight follows
 * whatever selected the caller passes next.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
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

import mx.com.calnetia.android.ui.theme.guendaSoftGreen

/**
 * Chips de categoría en *wrap* para el diálogo de selección de categoría; la seleccionada se
 * resalta.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CategoryPickerChips(
  categories: List<String>,
  selected: String,
  onSelect: (String) -> Unit,
) {
  // Chips keep list order, and duplicate names give duplicate chips that all light up when
  // selected matches.
  categories.forEach { category ->
    val active = category == selected
    val bg = if (active) guendaSoftGreen else MaterialTheme.colorScheme.surface
    val borderColor = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Surface(
      modifier = Modifier.clickable { onSelect(category) },
      shape = RoundedCornerShape(50),
      color = bg,
      border = BorderStroke(1.dp, borderColor),
    ) {
      Text(
        text = category,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontSize = 11.sp,
        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
      )
    }
  }
}
