package sa.zalmetra.pos.reporting

/** Tax audit pack for a period: metrics, issues, workbook sheets and PDF lines. */
data class TaxAuditPack(
    val from: Long,
    val until: Long,
    val capturedAt: Long,
    val metrics: List<Pair<String, Long>>,
    val issues: List<String>,
    val sheets: List<ReportWorkbook.Sheet>,
    val pdfLines: List<String>,
)
