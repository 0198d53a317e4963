/*
 * Draws a full-width outlined button, 44 dp tall with 13 dp rounded corners and a 1 dp
 * outline-colored border, that sets the caller's showAllProducts flag to true; nothing here sets
 * it back to false.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ShowAllProductsItem(showAllProducts: MutableState<Boolean>) {
    // The click lambda is remembered without keys, so it keeps writing to the state holder given
    // on first composition.
    OutlinedButton(
        onClick = remember { { showAllProducts.value = true } },
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = RoundedCornerShape(13.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        // The icon has no content description, so accessibility services read only the label text
        // beside it.
        Icon(Icons.AutoMirrored.Rounded.ViewList, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(20.dp))
        // Keeps a 6 dp gap between the 20 dp icon and the label.
        Spacer(Modifier.width(6.dp))
        Text("Mostrar todos los productos", fontWeight = FontWeight.SemiBold)
    }
}
