/*
 * Draws the "Público en general" picker row, which shows as selected while no client id is chosen;
 * clicking it reports null to onSelect.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ClientPickerPublicItem(selected: Long?, onSelect: (Long?) -> Unit) {
    val isPublic = selected == null

    val onClick: () -> Unit = remember(onSelect) {
    {
        onSelect(null)
    }
}

    PickerRow(
      "Público en general",
      isPublic,
      onClick
    )
}
