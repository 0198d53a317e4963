/*
 * Renders the cash register summary card, choosing between a stacked layout and a single-row
 * layout from the width of the enclosing BoxWithConstraints. Whether a session is open (a non-null
 * openSession) decides the title, the subtitle and which action buttons appear. The buttons never
 * open anything themselves. They only set one of three caller-owned boolean states to true, and
 * the caller reads those states to react.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.data.local.CashSessionEntity
import mx.com.calnetia.android.ui.theme.guendaSoftGreen

/**
 * Each button only writes true into its flag and nothing here sets it back to false, so resetting
 * the flag is up to the caller. The receiver scope supplies maxWidth, which is why this must be
 * called inside a BoxWithConstraints.
 */
@Composable
internal fun BoxWithConstraintsScope.CashSummaryCard(
    openSession: CashSessionEntity?,
    showOpen: MutableState<Boolean>,
    showWithdraw: MutableState<Boolean>,
    showClose: MutableState<Boolean>,
) {
    // Narrow widths stack the action buttons below the summary row
    if (maxWidth < 560.dp) {
        // For example, a maxWidth of 400.dp takes this branch, while exactly 560.dp falls through
        // to the row layout. The spacedBy value also puts a 12.dp gap between the stacked buttons,
        // so no Spacer is needed between them.
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    color = guendaSoftGreen,
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Icon(Icons.Default.PointOfSale, contentDescription = null, tint = Color.White, modifier = Modifier.padding(11.dp))
                }
                Spacer(Modifier.width(12.dp))
                // The weight makes the text column take all width left after the icon. This lets
                // long subtitles wrap instead of overflowing.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (openSession != null) "Caja abierta" else "Caja cerrada",
                        fontSize = 19.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // In the else branch the compiler smart-casts openSession to non-null, because
                    // it is a function parameter and cannot change. That is why openedAt and
                    // openingAmount are read without null checks.
                    Text(
                        if (openSession == null) "Abre la caja para comenzar a vender."
                        else "Abierta ${Time.displayDateTime(openSession.openedAt)} con ${mxMoney.format(openSession.openingAmount)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
            // A closed register offers only the open action, while an open one offers both
            // withdrawal and close.
            if (openSession == null) {
                Button(onClick = { showOpen.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Abrir caja") }
            } else {
                OutlinedButton(onClick = { showWithdraw.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Retiro") }
                Button(onClick = { showClose.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Cerrar caja") }
            }
        }
    } else {
        // The wide layout uses larger padding, corner radius, icon padding and title size, and
        // keeps the buttons on the same row as the text.
        Row(Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                color = guendaSoftGreen,
                shape = RoundedCornerShape(16.dp)
            ) {
                Icon(Icons.Default.PointOfSale, contentDescription = null, tint = Color.White, modifier = Modifier.padding(14.dp))
            }
            Spacer(Modifier.width(16.dp))
            // In this layout the weighted column also pushes the buttons to the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (openSession != null) "Caja abierta" else "Caja cerrada",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    if (openSession == null) "Abre la caja para comenzar a vender."
                    else "Abierta ${Time.displayDateTime(openSession.openedAt)} con ${mxMoney.format(openSession.openingAmount)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (openSession == null) Button(onClick = { showOpen.value = true }) { Text("Abrir caja") }
            else {
                OutlinedButton(onClick = { showWithdraw.value = true }) { Text("Retiro") }
                // The row has no arrangement spacing, so this Spacer is the only gap between the
                // two buttons.
                Spacer(Modifier.width(8.dp))
                Button(onClick = { showClose.value = true }) { Text("Cerrar caja") }
            }
        }
    }
}
