package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One key/value pair of app metadata (last sync, payment methods, …). */
@Entity(tableName = "app_meta")
data class AppMetaEntity(
    @PrimaryKey val key: String,
    val value: String,
)
