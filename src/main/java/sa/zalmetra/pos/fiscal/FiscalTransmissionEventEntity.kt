/*
 * Records one submission attempt for a packet as an immutable row in a per-document hash chain.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The deferred foreign key lets an event precede its packet inside one transaction; the unique
 * (documentId, ordinal) index allows one event per step.
 */
@Entity(tableName = "fiscal_transmission_events",
    primaryKeys = ["id"],
    foreignKeys = [ForeignKey(entity = FiscalPacketEntity::class, parentColumns = ["documentId"], childColumns = ["documentId"], onDelete = ForeignKey.RESTRICT, onUpdate = ForeignKey.NO_ACTION, deferred = true)],
    indices = [Index(value = ["documentId", "ordinal"], unique = true), Index("createdAtUtc")])
data class FiscalTransmissionEventEntity(val id: String, val documentId: String, val ordinal: Int,
    val state: String, val requestHash: String, val httpStatus: Int?, val authorityStatus: String,
    val issuesJson: String, val previousEventHash: String, val eventHash: String, val createdAtUtc: Long)
