package mx.com.calnetia.android.data.repository

import kotlinx.coroutines.flow.first
import mx.com.calnetia.android.data.local.CartDao
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.SaleTicketEntity
import mx.com.calnetia.android.data.local.TicketDao

/**
 * Devuelve el primer snapshot del flujo de carrito que emite Room.
 */
suspend fun CartDao.observeAllSnapshot(): List<CartItemEntity> = observeAll().first()

/**
 * Devuelve el primer snapshot del flujo de tickets que emite Room.
 */
suspend fun TicketDao.observeAllSnapshot(): List<SaleTicketEntity> = observeAll().first()
