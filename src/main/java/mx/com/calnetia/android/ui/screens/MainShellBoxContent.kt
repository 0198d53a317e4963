/*
 * Picks the main shell layout from the width that the enclosing BoxWithConstraints reports. Below
 * 600dp it builds a Scaffold whose top bar, bottom bar and body come from the other MainShell
 * composables. Otherwise it stacks a desktop top bar over a row that holds the side rail and the
 * section content. Both branches read the same appState and posState and route navigation requests
 * through onSection. The store picker is opened only by writing true into showStorePicker, a state
 * the caller passes in and owns.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.com.calnetia.android.ui.AppSection
import mx.com.calnetia.android.ui.AppUiState
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel
import mx.com.calnetia.android.ui.components.DesktopSideRail
import mx.com.calnetia.android.ui.components.DesktopTopBar

@Composable
internal fun BoxWithConstraintsScope.MainShellBoxContent(
    appState: AppUiState,
    posState: PosUiState,
    onSync: () -> Unit,
    onSection: (AppSection) -> Unit,
    showStorePicker: MutableState<Boolean>,
    posViewModel: PosViewModel,
    onLogout: () -> Unit,
) {
    // Narrow screens get the phone layout with top and bottom bars.
    if (maxWidth < 600.dp) {
        Scaffold(
            topBar = {
                MainShellTopBarContent(
                    appState = appState,
                    posState = posState,
                    onSection = onSection,
                    onSync = onSync,
                    showStorePicker = showStorePicker
                )
            },
            bottomBar = {
                MainShellBottomBarContent(
                    appState = appState,
                    onSection = onSection
                )
            },
            content = { padding ->
                MainShellBodyContent(
                    padding = padding,
                    appState = appState,
                    posState = posState,
                    posViewModel = posViewModel,
                    onSection = onSection,
                    onSync = onSync,
                    onLogout = onLogout
                )
            }
        )
    } else {
        // Rail width shrinks with the space available, and height is checked first. A short window
        // such as 800dp wide by 500dp tall therefore gets 72dp, although its width alone would
        // give 78dp.
        val railWidth = when {
            maxHeight < 560.dp -> 72.dp
            // Reached only when height is at least 560dp. Widths from 600dp up to 900dp get 78dp,
            // and anything wider gets 88dp.
            maxWidth < 900.dp -> 78.dp
            else -> 88.dp
        }
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Each shortcut is a lambda that fixes one AppSection and calls onSection, the same
            // way the phone header does. Opening the store picker is the exception: it only flips
            // showStorePicker.
            DesktopTopBar(
                state = appState,
                posState = posState,
                onSync = onSync,
                onOpenPendingSync = { onSection(AppSection.PENDING_SYNC) },
                onOpenMore = { onSection(AppSection.MORE) },
                onOpenStorePicker = {
                    showStorePicker.value = true
                },
                onOpenCash = { onSection(AppSection.CASH) },
                onOpenLowStock = { onSection(AppSection.LOW_STOCK) },
                onOpenSettings = { onSection(AppSection.SETTINGS) }
            )
            HorizontalDivider()
            // weight(1f) lets the row take all the height left under the top bar and divider
            // instead of sizing to its content.
            Row(
                modifier = Modifier.weight(1f)
            ) {
                DesktopSideRail(
                    section = appState.section,
                    onSection = onSection,
                    modifier = Modifier.width(railWidth)
                )
                // Full height and an explicit 1dp width keep the separator spanning the whole row
                // between the rail and the content.
                VerticalDivider(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(1.dp)
                )
                // weight(1f) gives the section content whatever width remains after the
                // fixed-width rail and the divider. No Scaffold padding applies in this branch.
                SectionContent(
                    section = appState.section,
                    state = appState,
                    posState = posState,
                    posViewModel = posViewModel,
                    onSection = onSection,
                    onSync = onSync,
                    onLogout = onLogout,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
