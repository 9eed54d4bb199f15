/*
 * Reads a period's sales invoices and then its returns from the sales DAO in keyset pages,
 * optionally keeping only one employee's rows, and returns them as one list of report facts with
 * invoices first. Both loops share the scanned-row counter and the include helper, so the scan cap
 * and the movement cap apply to invoices and returns together. Exceeding either cap throws
 * FollowupPeriodTooLarge before any report is built.
 */
package sa.zalmetra.pos.followup

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.reportFact

/** يقرأ وقائع فترة المتابعة بصفحات قابلة للإكمال واستئنافها، ويفرض السقف قبل إنشاء التقرير. */
object FollowupFacts {
    const val PAGE_SIZE = 500
    const val MAX_MOVEMENTS = 20_000
    /** أي صف يُفحص ضمن strict tuple scan، حتى لو لم يطابق الموظف. */
    private const val MAX_SCANNED = 40_000

    suspend fun read(
        db: AppDatabase,
        from: Long,
        end: Long,
        employee: String?,
        pageSize: Int = PAGE_SIZE
    ): List<SalesInvoiceEntity> {
        // A page size below 1 or above PAGE_SIZE fails with IllegalArgumentException.
        require(pageSize in 1..PAGE_SIZE)
        val dao = db.salesDao()
        val facts = mutableListOf<SalesInvoiceEntity>()
        var scanned = 0
        var invoiceDate = Long.MIN_VALUE
        var invoiceId = ""

        fun include(fact: SalesInvoiceEntity) {
            // Rows from other employees still count toward the scan cap but not toward the
            // movement cap.
            if (employee != null && FollowupReports.remoteId(fact.createdByUserId) != employee) return
            if (facts.size >= MAX_MOVEMENTS) throw FollowupPeriodTooLarge()
            facts.add(fact)
        }

        // The (invoiceDate, invoiceId) cursor moves to the last row of each page, and a short page
        // ends the loop. For example, 1,200 invoices at 500 per page are read as pages of 500, 500
        // and 200, while exactly 1,000 needs a third, empty page.
        while (true) {
            coroutineContext.ensureActive()
            val page = dao.followupInvoicePage(from, end, invoiceDate, invoiceId, pageSize)
            scanned += page.size
            if (scanned > MAX_SCANNED) throw FollowupPeriodTooLarge()
            page.forEach(::include)
            page.lastOrNull()?.let {
                invoiceDate = it.invoiceDateUtc
                invoiceId = it.id
            }
            yield()
            if (page.size != pageSize) break
        }

        var returnDate = Long.MIN_VALUE
        var returnId = ""
        while (true) {
            coroutineContext.ensureActive()
            val page = dao.followupReturnPage(from, end, returnDate, returnId, pageSize)
            scanned += page.size
            if (scanned > MAX_SCANNED) throw FollowupPeriodTooLarge()
            if (page.isNotEmpty()) {
                // Originals are fetched once per page for the distinct invoice ids, and a return
                // whose original is missing fails requireNotNull.
                val originals = dao.followupOriginals(page.map { it.invoiceId }.distinct())
                    .associateBy { it.id }
                page.forEach { item ->
                    val original = requireNotNull(originals[item.invoiceId])
                    include(item.reportFact(original))
                }
                page.lastOrNull()?.let {
                    returnDate = it.returnedAtUtc
                    returnId = it.id
                }
            }
            yield()
            if (page.size != pageSize) break
        }
        return facts
    }
}
