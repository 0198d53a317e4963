/*
 * Available stock is the server quantity plus locally pending deltas, split per temperature zone
 * when enabled.
 */
package mx.com.calnetia.android.data.local

fun ProductEntity.availableStock(): Double = serverStock + pendingStockDelta
/**
 * For example, server 10 and pending -3 give 7; when temperature tracking is off, ambient takes
 * this total and cold is 0.
 */
fun ProductEntity.ambientAvailable(): Double = if (temperatureEnabled) ambientServerStock + ambientPendingDelta else availableStock()
fun ProductEntity.coldAvailable(): Double = if (temperatureEnabled) coldServerStock + coldPendingDelta else 0.0
fun ProductVariantEntity.availableStock(): Double = serverStock + pendingStockDelta
