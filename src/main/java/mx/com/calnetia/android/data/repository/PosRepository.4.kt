package mx.com.calnetia.android.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import java.util.UUID
import kotlin.random.Random
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.SyncOperationEntity

class PosRepository(
    private val db: AppDatabase,
    private val gson: Gson
) {

    // Creates the client locally and queues a CLIENT_CREATE sync operation in one transaction.
    suspend fun createClient(
        storeId: Long,
        name: String,
        phone: String,
        email: String
    ): Result<ClientEntity> = runCatching {
        // Names are checked after trimming, so "  a " is rejected; the IllegalArgumentException
        // comes back as Result.failure, not thrown.
        require(name.trim().length >= 2) { "Escribe el nombre del cliente." }
        val now = System.currentTimeMillis()
        // The same offlineId goes on the client row and its sync operation, linking them.
        val offlineId = UUID.randomUUID().toString()
        // With now = 5_000 the id falls in -5_000_001..-5_000_998, since nextInt's upper bound is
        // exclusive.
        val client = ClientEntity(
            // Negative temporary id for clients not yet known to the server
            id = -(1000 * now + Random.nextInt(1, 999)),
            serverId = null,
            offlineId = offlineId,
            name = name.trim(),
            phone = phone.trim(),
            email = email.trim(),
            syncStatus = "PENDING",
            createdAt = Time.nowIso()
        )

        // If either upsert fails, both roll back, so a client never exists without its queued
        // operation.
        db.withTransaction {
            db.clients().upsert(client)
            db.syncOperations().upsert(
                SyncOperationEntity(
                    offlineId = offlineId,
                    type = "CLIENT_CREATE",
                    payload = gson.toJson(mapOf("client" to mapOf("offline_id" to offlineId, "name" to client.name, "phone" to client.phone, "email" to client.email, "created_at" to Time.nowIso()))),
                    createdAt = now,
                    storeId = storeId
                )
            )
        }
        client
    }
}
