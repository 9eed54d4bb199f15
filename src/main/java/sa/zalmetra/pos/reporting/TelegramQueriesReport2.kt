/*
 * Builds plain-text replies to chat report commands by reading the local Room database through
 * `db`. `reportFor` normalizes the command and answers the fixed commands first: menu,
 * receivables, balances, open shifts, fiscal transmission, low stock and last closing. Any other
 * command goes to `parsePeriod`, whose date range becomes inclusive epoch-millisecond bounds in
 * the system zone. Those bounds then feed the voucher, fiscal-document, raw SQL payment or
 * transactional sales-snapshot queries. `kinds`, `labels`, `money` and `parsePeriod` come from the
 * `TelegramQueries` companion.
 */
package sa.zalmetra.pos.reporting

import androidx.room.withTransaction
import kotlinx.coroutines.flow.first
import sa.zalmetra.pos.fiscal.FiscalMath
import sa.zalmetra.pos.fiscal.FiscalReconciliation
import sa.zalmetra.pos.fiscal.FiscalVatReport
import sa.zalmetra.pos.reporting.TelegramQueries.Companion.kinds
import sa.zalmetra.pos.reporting.TelegramQueries.Companion.labels
import sa.zalmetra.pos.reporting.TelegramQueries.Companion.money
import sa.zalmetra.pos.reporting.TelegramQueries.Companion.parsePeriod
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.ZatcaEnvironment
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Treats the value as thousandths and drops trailing zeros, so 2500 gives "2.5", 3000 gives "3"
 * and -1500 gives "-1.5".
 */
private fun qtyText(milli: Long): String = BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString()

/**
 * Every branch returns a finished message string; the fixed commands are matched by exact text,
 * and only unmatched commands reach the period parsing below.
 */
internal suspend fun TelegramQueries.reportFor(input: String): String {
    // Strips a leading slash, takes the first whitespace-separated word and cuts any "@" suffix
    // from it, then re-attaches the remaining arguments after one space, so "/sales@bot week"
    // becomes "sales week".
    val command = input.trim().removePrefix("/").split(Regex("\\s+"), limit = 2).first().substringBefore('@') + (input.trim().removePrefix("/").split(Regex("\\s+"), limit = 2).getOrNull(1)?.let { " $it" }.orEmpty())
    if (command in setOf("start", "menu", "help")) return "📊 ACME | اختر التقرير\nاستعلام فقط دون تعديل أو إقفال."
    // A command that exactly equals one of `kinds` gets a prompt to pick a period; with arguments
    // appended it no longer matches and falls through to `parsePeriod`.
    if (command in kinds) return "📅 اختر فترة ${labels.getValue(command)}\nلفترة محددة اكتب: /$command 2026-10-01 2026-10-09"
    // `ZonedDateTime.toString` ends with the zone id in brackets; cutting at '[' leaves the ISO
    // date-time with its offset.
    val stamp = ZonedDateTime.now().toString().substringBefore('[')
    when (command) {
        "receivables" -> {
            // Only customers with a positive balance are kept, largest first; the listing stops at
            // 50 names but the total covers all of them.
            val customers = db.partnerDao().observeCustomers().first().filter { it.currentBalanceMinor > 0 }.sortedByDescending { it.currentBalanceMinor }
            val rows = customers.take(50).joinToString("\n") { "${it.name}: ${money(it.currentBalanceMinor)}" }
            val total = customers.sumOf { it.currentBalanceMinor }
            return "👥 مستحقات العملاء الحالية\n$stamp\n$rows\nالإجمالي: ${money(total)}\nهذه ديون للعملاء وليست أموالًا في الصناديق."
        }

        "balances" -> {
            val accounts = db.financeDao().observeAccounts().first()
            // Only CASH, CARD and BANK accounts are listed and added to the total.
            val visible = accounts.filter { it.type in setOf("CASH", "CARD", "BANK") }
            val rows = visible.joinToString("\n") { "${it.name}: ${money(it.balanceMinor)}" }
            val total = visible.sumOf { it.balanceMinor }
            return "🏦 أرصدة النظام الحالية\n$stamp\n$rows\nالإجمالي: ${money(total)}\nأرصدة مسجلة بالنظام، وليست عدًا فعليًا للنقد."
        }

        "current" -> {
            val open = db.shiftDao().observeShifts().first().filter { it.status == "OPEN" }
            if (open.isEmpty()) return "لا توجد مناوبة مفتوحة"
            // Each open shift loads invoices from its opening until now; sales are the rows whose
            // `shiftId` matches, and refunds are the rows from that same list whose
            // `refundedShiftId` matches.
            val rows = open.take(10).map { shift ->
                val shiftInvoices = db.salesDao().getInvoicesBetween(shift.openedAtUtc, System.currentTimeMillis())
                val invoices = shiftInvoices.filter { it.shiftId == shift.id }
                val refunds = shiftInvoices.filter { it.refundedShiftId == shift.id }
                val user = db.securityDao().findUserById(shift.userId)?.displayName.orEmpty()
                // The local date-time is cut to 16 characters, giving year-month-day plus hours
                // and minutes with a space in place of 'T'.
                val started = Instant.ofEpochMilli(shift.openedAtUtc).atZone(ZoneId.systemDefault()).toLocalDateTime().toString().replace('T', ' ').take(16)
                val grossSales = invoices.sumOf { it.grandTotalMinor }
                val refundTotal = refunds.sumOf { it.grandTotalMinor }
                "${shift.number}\n👤 الموظف: $user\nالبداية: $started\nالمبيعات: ${money(grossSales)}\nالمرتجعات: ${money(refundTotal)}\nالصافي: ${money(grossSales - refundTotal)}\nالفواتير: ${invoices.size}\n💵 نقد: ${money(shift.cashSalesMinor)}\n💳 شبكة: ${money(shift.cardSalesMinor)}\n🏦 تحويل: ${money(shift.transferSalesMinor)}"
            }.joinToString("\n────────\n")
            // Only the first 10 open shifts are detailed; the note tells the reader that more
            // exist.
            val more = if (open.size > 10) "\nتوجد مناوبات إضافية؛ راجع تقارير الجهاز." else ""
            return "🕒 المناوبات المفتوحة • $stamp\n$rows$more"
        }

        "fiscal" -> {
            // A missing config and NORMAL mode both produce the same "not enabled" reply.
            val config = db.fiscalDao().get() ?: return "📤 الفوترة الإلكترونية غير مفعلة على هذا الجهاز."
            if (config.activeMode == "NORMAL") return "📤 الفوترة الإلكترونية غير مفعلة على هذا الجهاز."
            // Takes documents from all time, but only those for the active mode, and counts them
            // per `FiscalVatReport.stateKey`.
            val rows = db.fiscalTransmission().documentStates(0L, Long.MAX_VALUE).filter { it.mode == config.activeMode }
            val states = rows.groupingBy { FiscalVatReport.stateKey(it) }.eachCount()
            if (config.activeMode == "PHASE_TWO") {
                val waiting = rows.filter { FiscalVatReport.stateKey(it) in setOf("UNSIGNED", "WAITING", "SENDING") }
                val oldest = waiting.minOfOrNull { it.issuedAtUtc }
                // Integer division floors the age, so a document 20.9 hours old counts as 20 and
                // already triggers the 20-hour warning; with nothing waiting, `ageHours` is null.
                val ageHours = oldest?.let { (System.currentTimeMillis() - it) / 3_600_000 }
                // The alert is raised by any REJECTED or UNKNOWN document, or by a pending
                // document at least 20 hours old; a null age counts as 0.
                val alert = (states["REJECTED"] ?: 0) + (states["UNKNOWN"] ?: 0) > 0 || (ageHours ?: 0L) >= 20
                val builder = StringBuilder()
                builder.appendLine("📤 الفوترة والإرسال • ${if (DeviceEnvironment.get(context) == ZatcaEnvironment.PRODUCTION) "الربط الفعلي" else "المحاكاة"}")
                builder.appendLine(stamp)
                builder.appendLine(if (alert) "🔴 يوجد ما يحتاج متابعة" else "✅ لا توجد مشكلات")
                // REPORTED and CLEARED documents are added together as successfully reported.
                builder.appendLine("🟢 مُبلَّغة: ${(states["REPORTED"] ?: 0) + (states["CLEARED"] ?: 0)}")
                if (waiting.isNotEmpty()) builder.appendLine("🟡 بانتظار الإرسال: ${waiting.size} • الأقدم منذ $ageHours ساعة")
                states["REJECTED"]?.let { builder.appendLine("🔴 مرفوضة: $it") }
                states["UNKNOWN"]?.let { builder.appendLine("🔴 نتيجة مجهولة: $it • راجعها من شاشة الفوترة") }
                if ((ageHours ?: 0L) >= 20) builder.appendLine("⏰ المبسطة تُبلّغ خلال 24 ساعة؛ تأكد من اتصال جهاز الكاشير.")
                db.fiscalTransmission().lastSuccessAt(config.unitId)?.let {
                    val at = Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDateTime().toString().replace('T', ' ').take(16)
                    builder.appendLine("🕓 آخر إبلاغ ناجح: $at")
                }
                // Today's reconciliation line appears only if `FiscalReconciliation.daily` returns
                // a row dated today; rejected and unknown counts are shown only when nonzero.
                FiscalReconciliation.daily(rows).firstOrNull { it.day == LocalDate.now() }?.let {
                    builder.appendLine("📅 اليوم: صادر ${it.issued} • مبلّغ ${it.reported} • معلّق ${it.pending}${if (it.rejected + it.unknown > 0) " • مرفوض ${it.rejected} • مجهول ${it.unknown}" else ""}")
                }
                return builder.toString().trim()
            }
            // Any mode other than NORMAL and PHASE_TWO only reports the document count.
            return "📤 الفوترة: المرحلة الأولى\n$stamp\nمستندات صادرة: ${rows.size}\nلا يوجد إرسال للهيئة في هذه المرحلة."
        }

        "stock" -> {
            // A product is low when it is active, not deleted, and either has quantity at or below
            // zero or has a positive reorder level that the quantity has reached; a reorder level
            // of 0 means no threshold. Sorting by ascending quantity puts out-of-stock items
            // first.
            val low = db.catalogDao().observeProducts().first().filter { it.isActive && !it.isDeleted && (it.currentQuantityMilli <= 0 || (it.reorderLevelMilli > 0 && it.currentQuantityMilli <= it.reorderLevelMilli)) }.sortedBy { it.currentQuantityMilli }
            if (low.isEmpty()) return "📦 المخزون\n$stamp\n✅ لا توجد أصناف وصلت حد الطلب."
            // Red marks zero or negative stock and yellow marks stock at the reorder level; at
            // most 40 items are listed, while the header counts all of them.
            return "📦 المخزون المنخفض • ${low.size} صنف\n$stamp\n" + low.take(40).joinToString("\n") { row -> "${if (row.currentQuantityMilli <= 0) "🔴" else "🟡"} ${row.nameAr}: ${qtyText(row.currentQuantityMilli)}${if (row.reorderLevelMilli > 0) " (حد الطلب ${qtyText(row.reorderLevelMilli)})" else ""}" } + if (low.size > 40) "\nعرض أول 40 صنفًا." else ""
        }

        "closing" -> {
            // Uses the first CLOSED shift in the order `observeShifts` emits; its open and close
            // times bound the invoice and voucher queries.
            val closed = db.shiftDao().observeShifts().first().firstOrNull { it.status == "CLOSED" } ?: return "لا توجد إقفالات محفوظة"
            val accounts = db.financeDao().observeAccounts().first().associate { it.id to it.name }
            val user = db.securityDao().findUserById(closed.userId)?.displayName.orEmpty()
            val invoices = db.salesDao().getInvoicesBetween(closed.openedAtUtc, closed.closedAtUtc!!)
            val vouchers = db.financeDao().getVouchersBetween(closed.openedAtUtc, closed.closedAtUtc!!)
            return ClosingReportFormatter.format(closed, user, invoices, vouchers, accounts, true)
        }
    }
    // `parsePeriod` yields the report type and an inclusive pair of local dates.
    val (requestedType, range) = parsePeriod(command)
    val (from, to) = range
    val start = from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // The end bound is the last millisecond of `to`: midnight starting the next day minus 1 ms, so
    // a single-day range covers that whole local day.
    val end = to.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
    val heading = "📊 ${labels.getValue(requestedType)}\nمن $from إلى $to\n"
    if (requestedType == "expenses" || requestedType == "transfers") {
        val wanted = if (requestedType == "expenses") "EXPENSE" else "TRANSFER"
        // The count and total include every matching voucher, but only the last 40 are printed.
        // Account ids without a known name are shown raw, and transfers also show the receiving
        // account.
        val rows = db.financeDao().getVouchersBetween(start, end).filter { it.type == wanted }
        val accounts = db.financeDao().observeAccounts().first().associate { it.id to it.name }
        return heading + "العدد: ${rows.size} • الإجمالي: ${money(rows.sumOf { it.amountMinor })}\n" + rows.takeLast(40).joinToString("\n\n") { voucher -> "${voucher.number} • ${Instant.ofEpochMilli(voucher.voucherDateUtc).atZone(ZoneId.systemDefault()).toLocalDate()}\n${money(voucher.amountMinor)} • ${voucher.description}\nخصم من: ${accounts[voucher.accountId] ?: voucher.accountId}${if (requestedType == "transfers") "\nإضافة إلى: ${accounts[voucher.counterAccountId] ?: voucher.counterAccountId}" else ""}" } + if (rows.size > 40) "\nعرض آخر 40 سندًا؛ الإجمالي يشمل الكل." else if (rows.isEmpty()) "لا توجد عمليات في الفترة." else ""
    }
    if (requestedType == "vat") {
        // Fiscal documents are queried with the start of the following day as the upper bound.
        val fiscalDocuments = db.fiscalTransmission().documentStates(start, end + 1)
        // The report is built from fiscal documents when any exist in the range; otherwise it
        // falls back to the tax recorded on sales invoices.
        if (fiscalDocuments.isNotEmpty()) {
            val vat = FiscalVatReport.build(fiscalDocuments)
            return heading + "🧾 فواتير: ${vat.invoices} • إشعارات دائنة: ${vat.credits}\n" +
                "المبيعات قبل الضريبة: ${money(vat.invoiceNetMinor)}\nضريبة المبيعات: ${money(vat.invoiceVatMinor)}\n" +
                (if (vat.credits > 0) "الإشعارات: -${money(vat.creditNetMinor)} • ضريبتها -${money(vat.creditVatMinor)}\n" else "") +
                "✅ صافي المبيعات الخاضعة: ${money(vat.netSalesMinor)}\n" +
                "✅ صافي ضريبة المخرجات: ${money(vat.outputVatMinor)}\n" +
                "ضريبة المشتريات يضيفها المحاسب عند الإقرار."
        }
        val allInvoices = db.salesDao().getInvoicesBetween(start, end)
        val invoices = allInvoices.filter { it.invoiceDateUtc in start..end }
        // Tax on invoices dated inside the range is reduced by the tax of invoices refunded inside
        // the range, taken from the same fetched list.
        val refundedTax = allInvoices.filter { it.refundedAtUtc?.let { at -> at in start..end } == true }.sumOf { it.taxTotalMinor }
        val taxSales = invoices.sumOf { it.taxTotalMinor }
        return heading + "لا توجد مستندات ضريبية في الفترة.\nضريبة المبيعات المسجلة بعد المرتجعات: ${money(taxSales - refundedTax)}"
    }
    if (requestedType == "payments") {
        // Seeding the four methods with zero fixes their display order; cursor rows overwrite
        // them, and any other method is appended after them.
        val totals = linkedMapOf("CASH" to 0L, "CARD" to 0L, "TRANSFER" to 0L, "CREDIT" to 0L)
        // Net amount per payment method: sales minus refunds, returns and credit reductions, by movement date.
        db.openHelper.readableDatabase.query("SELECT method, SUM(amountMinor) FROM (\n                SELECT p.method, p.amountMinor FROM sales_payments p JOIN sales_invoices i ON i.id=p.invoiceId WHERE i.invoiceDateUtc BETWEEN ? AND ?\n                UNION ALL SELECT p.method, -p.amountMinor FROM sales_payments p JOIN sales_invoices i ON i.id=p.invoiceId WHERE i.refundedAtUtc BETWEEN ? AND ?\n                UNION ALL SELECT p.method, -p.amountMinor FROM sales_return_payments p JOIN sales_returns r ON r.id=p.returnId WHERE r.returnedAtUtc BETWEEN ? AND ?\n                UNION ALL SELECT 'CREDIT', -r.debtReductionMinor FROM sales_returns r WHERE r.returnedAtUtc BETWEEN ? AND ?\n                ) GROUP BY method", arrayOf<Any>(start, end, start, end, start, end, start, end)).use { cursor -> while (cursor.moveToNext()) totals[cursor.getString(0)] = cursor.getLong(1) }
        // A method without a label here is printed under its raw code.
        val labelsText = mapOf("CASH" to "💵 كاش", "CARD" to "💳 شبكة", "TRANSFER" to "🏦 تحويل", "CREDIT" to "🧾 آجل")
        // Methods whose net is zero are hidden, but the total below still adds every entry.
        val lines = totals.filterValues { it != 0L }.entries.joinToString("\n") { (method, amount) -> "${labelsText[method] ?: method}: ${money(amount)}" }
        return heading + (lines.ifBlank { "لا توجد مدفوعات في الفترة." }) + "\nالإجمالي: ${money(totals.values.sum())}\nصافي بعد المرتجعات حسب تاريخ الحركة."
    }
    if (requestedType == "sales") {
        val invoices = db.salesDao().getInvoicesBetween(start, end)
        // Sales and refunds are chosen by their own dates, so an invoice sold before the range but
        // refunded within it lowers the net.
        val sales = invoices.filter { it.invoiceDateUtc in start..end }
        val refunds = invoices.filter { it.refundedAtUtc?.let { at -> at in start..end } == true }
        return heading + "المبيعات: ${money(sales.sumOf { it.grandTotalMinor })}\nالمرتجعات: ${money(refunds.sumOf { it.grandTotalMinor })}\nالصافي: ${money(sales.sumOf { it.grandTotalMinor } - refunds.sumOf { it.grandTotalMinor })}\nعدد فواتير البيع: ${sales.size}"
    }
    // Invoices, refunds and return items are read inside one transaction so the three lists
    // describe the same database state.
    val (invoiceRows, refundRows, returnItems) = db.withTransaction { telegramQueriesReport18(this, start, end) }
    if (requestedType == "profit") {
        val staff = StaffSalesReport.summarize(invoiceRows, refundRows, returnItems)
        // If even one staff summary lacks a profit figure, no partial profit is shown.
        if (staff.any { it.profitMinor == null }) {
            return heading + "الربح غير متاح لبعض الفواتير؛ راجع تفاصيل التقرير في الكاشير."
        }
        return heading + "مجمل الربح بعد المرتجعات: ${money(FiscalMath.sum(staff.map { requireNotNull(it.profitMinor) }))}\nالمبيعات دون الضريبة ناقص تكلفة الأصناف المسجلة. ليس صافي الربح بعد المصروفات."
    }
    // Any remaining report type becomes a top-products list built from net sale and return
    // movements.
    val movements = StaffSalesReport.movements(invoiceRows, refundRows, returnItems)
    val byProduct = movements.groupBy { it.productId }.mapValues { (_, items) ->
        val name = items.first().productName
        val quantity = FiscalMath.sum(items.map { it.quantityMilli })
        val revenue = FiscalMath.sum(items.map { it.revenueMinor })
        Triple(name, quantity, revenue)
    }
    // Products whose net quantity is zero are dropped; the rest are ranked by net revenue and the
    // top 10 are numbered from 1.
    val rows = byProduct.values.filter { it.second != 0L }.sortedByDescending { it.third }.take(10).mapIndexed { index, row -> "${index + 1}. ${row.first} • ${qtyText(row.second)} • ${money(row.third)}" }
    return heading + rows.joinToString("\n") + "\nالكميات والقيم صافية بعد المرتجعات في الفترة."
}
