/*
 * Holds a shared composable lambda that draws the notifications-outline icon at 19 dp, for any
 * slot that takes composable content.
 */
package mx.com.calnetia.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AppChromeIcons {
    /**
     * A null contentDescription leaves the icon unannounced to accessibility services.
     */
    internal val notificationsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.NotificationsNone,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
        )
    }
}
