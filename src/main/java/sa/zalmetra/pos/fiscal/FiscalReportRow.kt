package sa.zalmetra.pos.fiscal

/** صف تقرير فترة: وثيقة مع إشارتها وتكلفتها بالهللات. */
data class FiscalReportRow(
    val document: FiscalDocumentEntity,
    val sign: Long,
    val costMinor: Long,
)
