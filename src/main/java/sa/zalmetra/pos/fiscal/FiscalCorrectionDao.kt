/*
 * Suspending storage contract for correction records, found by rejected or replacement document,
 * or by the root of a correction chain.
 */
package sa.zalmetra.pos.fiscal

interface FiscalCorrectionDao {
    suspend fun insert(value: FiscalCorrectionEntity)
    suspend fun correctedIn(unitId: String): Int
    suspend fun ofRejected(documentId: String): FiscalCorrectionEntity?
    suspend fun ofReplacement(documentId: String): FiscalCorrectionEntity?
    suspend fun chain(rootId: String): List<FiscalCorrectionEntity>
    suspend fun latest(rootId: String): FiscalCorrectionEntity?
}
