/*
 * Room table keeping one Long counter, lastNumber, per string id.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "number_sequences")
data class NumberSequenceEntity(@PrimaryKey val id: String, val lastNumber: Long)
