package mx.com.calnetia.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.com.calnetia.android.ui.AppSection
import mx.com.calnetia.android.ui.AppUiState
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.theme.GuendaWarning

/** The sections the rail and the bottom bar offer, in order. */
private val sideItems = listOf(
    SideItem(AppSection.SELL, "Vender", Icons.Default.PointOfSale),
    SideItem(AppSection.INVENTORY, "Inventario", Icons.Default.Inventory2),
    SideItem(AppSection.CASH, "Caja", Icons.Default.Payments),
    SideItem(AppSection.CLIENTS, "Clientes", Icons.Default.People),
    SideItem(AppSection.MORE, "Más", Icons.Default.GridView),
)

@Composable
private fun SyncStatus(state: AppUiState, posState: PosUiState, onSync: () -> Unit, onOpenPendingSync: () -> Unit) {
    val pending = posState.repository.pendingSync
    IconButton(onClick = onSync, enabled = !state.syncing) {
        Icon(if (state.online) Icons.Default.CloudSync else Icons.Default.CloudOff, contentDescription = "Sincronizar")
    }
    if (pending > 0) {
        TextButton(onClick = onOpenPendingSync) { Text("$pending pendientes", color = GuendaWarning, fontSize = 12.sp) }
    }
}

@Composable
private fun LowStockButton(posState: PosUiState, onOpenLowStock: () -> Unit) {
    BadgedBox(badge = { if (posState.lowStock.isNotEmpty()) Badge { Text(posState.lowStock.size.toString()) } }) {
        IconButton(onClick = onOpenLowStock) { AppChromeIcons.notificationsIcon() }
    }
}

/** Phone header: store (tap to switch), stock alerts, sync and settings. */
@Composable
fun MobileTopHeader(
    state: AppUiState,
    posState: PosUiState,
    onPickStore: () -> Unit,
    onOpenLowStock: () -> Unit,
    onSync: () -> Unit,
    onOpenPendingSync: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Surface(tonalElevation = 2.dp) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable(onClick = onPickStore)) {
                Text(state.session.storeName.ifBlank { "Sucursal" }, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                Text(if (state.demoMode) "Modo demo" else state.session.userName, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            LowStockButton(posState, onOpenLowStock)
            SyncStatus(state, posState, onSync, onOpenPendingSync)
            IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, contentDescription = "Ajustes") }
        }
    }
}

@Composable
fun MobileBottomBar(section: AppSection, onSection: (AppSection) -> Unit) {
    NavigationBar {
        sideItems.forEach { item ->
            NavigationBarItem(
                selected = section == item.section,
                onClick = { onSection(item.section) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label, fontSize = 10.sp) },
            )
        }
    }
}

/** Wide header: brand, store picker, cash, stock alerts, pending sync, more and settings. */
@Composable
fun DesktopTopBar(
    state: AppUiState,
    posState: PosUiState,
    onSync: () -> Unit,
    onOpenPendingSync: () -> Unit,
    onOpenMore: () -> Unit,
    onOpenStorePicker: () -> Unit,
    onOpenCash: () -> Unit,
    onOpenLowStock: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Surface(tonalElevation = 1.dp) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Guenda POS", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(16.dp))
            AssistChip(
                onClick = onOpenStorePicker,
                label = { Text(state.session.storeName.ifBlank { "Sucursal" }) },
                leadingIcon = { Icon(Icons.Default.Store, contentDescription = null, modifier = Modifier.size(16.dp)) },
            )
            Spacer(Modifier.width(8.dp))
            AssistChip(
                onClick = onOpenCash,
                label = { Text(if (posState.currentCash != null) "Caja abierta" else "Caja cerrada") },
                leadingIcon = { Icon(Icons.Default.PointOfSale, contentDescription = null, modifier = Modifier.size(16.dp)) },
            )
            Spacer(Modifier.weight(1f))
            Text(if (state.demoMode) "Modo demo" else state.session.userName, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            LowStockButton(posState, onOpenLowStock)
            SyncStatus(state, posState, onSync, onOpenPendingSync)
            IconButton(onClick = onOpenMore) { Icon(Icons.Default.GridView, contentDescription = "Más") }
            IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, contentDescription = "Ajustes") }
        }
    }
}

@Composable
fun DesktopSideRail(section: AppSection, onSection: (AppSection) -> Unit, modifier: Modifier = Modifier) {
    NavigationRail(modifier.fillMaxHeight()) {
        (sideItems + SideItem(AppSection.SETTINGS, "Ajustes", Icons.Default.Settings)).forEach { item ->
            NavigationRailItem(
                selected = section == item.section,
                onClick = { onSection(item.section) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label, fontSize = 10.sp) },
            )
        }
    }
}
