/*
 * Gathers all checkout values into one object of read-only fields; the three mixed amounts default
 * to zero, so callers may omit them.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.ClientEntity

data class CheckoutInput(
    val storeId: Long, val userId: Long, val client: ClientEntity?,
    val discount: Double, val taxEnabled: Boolean, val taxPercent: Double,
    val paymentMethod: String, val amountReceived: Double,
    val mixedCash: Double = 0.0, val mixedCard: Double = 0.0, val mixedTransfer: Double = 0.0,
    val notes: String
)
