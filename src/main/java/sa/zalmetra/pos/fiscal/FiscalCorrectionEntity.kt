/*
 * Room row for one append-only correction that links a rejected fiscal document to the document
 * replacing it, within a chain headed by rootDocumentId. The unique indices let each document
 * appear at most once as rejected and once as replacement, and each attempt number appear once per
 * chain.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "fiscal_corrections",
    indices = [
        Index(value = ["rejectedDocumentId"], unique = true),
        Index(value = ["replacementDocumentId"], unique = true),
        Index(value = ["rootDocumentId", "attempt"], unique = true),
    ],
)
data class FiscalCorrectionEntity(
    @PrimaryKey val id: String,
    val saleId: String,
    val rootDocumentId: String,
    val rejectedDocumentId: String,
    val replacementDocumentId: String,
    val attempt: Int,
    /** Categoria della correzione; il trigger ammette solo quelle in CATEGORIES_REPLACEABLE. */
    val category: String,
    val reason: String,
    val authorityIssuesJson: String,
    val changedFieldsJson: String,
    val userId: String,
    val createdAtUtc: Long,
)
