/*
 * Lays out the inventory screen's search-and-filter header inside a box whose width is known, and
 * picks one of two arrangements on every composition. The width read from the scope decides the
 * branch. Under 620 dp, a column stacks a full-width search field over a row of two filter chips.
 * Otherwise, a single vertically centred row puts a weighted search field beside the chips. Both
 * branches read and write the same two MutableState holders given at construction: typing writes
 * query, the chips flip showLowOnly, and each write recomposes whatever reads them.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the two state holders that the header reads and writes. Instances are invoked as the
 * content of a box with constraints and receive its scope.
 */
internal class InventoryScreenBoxContent(
    private val query: MutableState<String>,
    private val showLowOnly: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        // A width of 619.9 dp takes the stacked column, while exactly 620 dp and above takes
        // the single row.
        if (scope.maxWidth < 620.dp) {
            // Narrow layout: search field above the filter chips
            val verticalArrangement = Arrangement.spacedBy(8.dp)
            // The state holders are copied into locals so that the remembered callbacks below
            // capture the holders themselves.
            val query = this.query
            val showLowOnly = this.showLowOnly
            // The column puts 8 dp gaps between its children and aligns them to the start
            // edge.
            Column(verticalArrangement = verticalArrangement, horizontalAlignment = Alignment.Start) {
                val value = query.value
                val modifier = Modifier.fillMaxWidth()
                // The change callback is created once, while the slot is still empty, and is
                // reused unchanged after that. It stores every edit straight into query, so the
                // field shows query.value on the next composition.
                val onQueryChange = remember { { it: String -> query.value = it } }
                // The search field fills the full width and is bound to query.
                SearchField(value, onQueryChange, modifier)
                val horizontalArrangement = Arrangement.spacedBy(8.dp)
                // The chip row puts 8 dp gaps between chips and aligns them to the top.
                Row(horizontalArrangement = horizontalArrangement, verticalAlignment = Alignment.Top) {
                    FilterChips(showLowOnly)
                }
            }
        } else {
            // Wide layout: search field and filter chips in one row
            // The wide layout uses 10 dp gaps and centres the field and chips vertically on
            // one line.
            val spaceBy = Arrangement.spacedBy(10.dp)
            val centerVertically = Alignment.CenterVertically
            val showLowOnly = this.showLowOnly
            val query = this.query
            Row(horizontalArrangement = spaceBy, verticalAlignment = centerVertically) {
                val value = query.value
                // weight(1f) gives the search field all the width left over after the two chips
                // are measured at their natural size.
                val modifier = Modifier.weight(1.0f)
                // As in the narrow branch, this text callback is created once when its slot is
                // empty and writes every edit into query.
                val onQueryChange = remember { { it: String -> query.value = it } }
                SearchField(value, onQueryChange, modifier)
                // This is the same chip pair as in the narrow branch, bound to the same
                // showLowOnly holder, so the filter selection survives a change of width.
                FilterChips(showLowOnly)
            }
        }
    }

    @Composable
    private fun SearchField(value: String, onQueryChange: (String) -> Unit, modifier: Modifier) {
        OutlinedTextField(
            value,
            onQueryChange,
            modifier,
            label = { Text("Buscar en inventario") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
    }

    @Composable
    private fun FilterChips(showLowOnly: MutableState<Boolean>) {
        // The first chip is selected exactly when the low-stock filter is off, so the two
        // chips always show opposite selection states.
        val showAllSelected = !showLowOnly.value
        // The click callback is rebuilt on first composition, or when composer.changed
        // reports a different showLowOnly holder. Tapping it sets the filter off, and when
        // the filter is already off it stays off.
        val onShowAll = remember(showLowOnly) { { showLowOnly.value = false } }
        FilterChip(showAllSelected, onShowAll, label = { Text("Todos") })
        // The second chip mirrors the first: it is selected when showLowOnly is true, and
        // its callback sets it to true.
        val lowOnlySelected = showLowOnly.value
        val onShowLowOnly = remember(showLowOnly) { { showLowOnly.value = true } }
        // Only this chip passes a leading-icon slot in addition to its label.
        FilterChip(
            lowOnlySelected,
            onShowLowOnly,
            label = { Text("Stock bajo") },
            leadingIcon = { Icon(Icons.Default.WarningAmber, contentDescription = null, modifier = Modifier.size(16.dp)) },
        )
    }
}
