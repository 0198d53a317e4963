package mx.com.calnetia.android.core

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The shop's clock: dates and times in the store's time zone (set from the session or the
 * server's settings), timestamps as epoch milliseconds or ISO-8601 text.
 */
object Time {
    @Volatile
    private var zone: ZoneId = ZoneId.of("America/Mexico_City")
    private val display = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    /** An unknown zone id keeps the current zone. */
    fun configure(timezone: String) {
        runCatching { ZoneId.of(timezone) }.onSuccess { zone = it }
    }

    /** Today's date in the store's zone, as yyyy-MM-dd. */
    fun today(): String = LocalDate.now(zone).toString()

    fun nowIso(): String = OffsetDateTime.now(zone).withNano(0).toString()

    /** Reads an ISO-8601 instant or offset date-time, or a plain local date-time in the store's zone; 0 when unreadable. */
    fun epochFromIso(value: String): Long = runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(value).toEpochMilli() }
        .recoverCatching { java.time.LocalDateTime.parse(value.replace(' ', 'T')).atZone(zone).toInstant().toEpochMilli() }
        .getOrDefault(0L)

    fun displayDateTime(millis: Long): String = display.format(Instant.ofEpochMilli(millis).atZone(zone))
}
