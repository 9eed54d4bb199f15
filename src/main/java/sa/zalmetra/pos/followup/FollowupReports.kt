/*
 * Builds follow-up report JSON from the local Room database. periods and range turn a clock
 * reading or a request into FollowupPeriod date spans on the Riyadh calendar. rows runs raw SQL
 * and converts each cursor row into a JSONObject, choosing the conversion by column-name suffix.
 * report adds up the row amounts and attaches column metadata. period and index each run their
 * body inside one Room transaction.
 */
package sa.zalmetra.pos.followup

import android.database.Cursor
import androidx.room.withTransaction
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object FollowupReports {
    /**
     * Row cap for rows; reaching it throws FollowupPeriodTooLarge instead of truncating the
     * result.
     */
    private const val MAX_RECORDS = 20000

    /**
     * Every day boundary here uses this zone, so "today" follows the Riyadh calendar whatever the
     * device zone is.
     */
    val zone: ZoneId = ZoneId.of("Asia/Riyadh")

    fun periods(now: Long): List<FollowupPeriod> {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // On the 15th, month spans the 1st through the 15th, and last-month runs from the previous
        // month's 1st to the day before this month's 1st, which fits any month length.
        val month = today.withDayOfMonth(1)
        return listOf(
            FollowupPeriod("today", "اليوم", today, today),
            FollowupPeriod("yesterday", "أمس", today.minusDays(1), today.minusDays(1)),
            FollowupPeriod("week", "آخر 7 أيام", today.minusDays(6), today),
            FollowupPeriod("month", "هذا الشهر", month, today),
            FollowupPeriod("last-month", "الشهر السابق", month.minusMonths(1), month.minusDays(1)),
            FollowupPeriod("year", "هذه السنة", today.withDayOfYear(1), today)
        )
    }

    /**
     * getString throws JSONException when a key is missing, and LocalDate.parse throws on text
     * that is not an ISO date.
     */
    fun range(input: JSONObject, now: Long): FollowupPeriod {
        val from = LocalDate.parse(input.getString("from"))
        val to = LocalDate.parse(input.getString("to"))
        val maxDay = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Rejects spans starting before 2000, reversed spans, spans ending after today in zone,
        // and spans whose day difference exceeds 366, so at most 367 inclusive days pass.
        require(from.year >= 2000 && from <= to && to <= maxDay && ChronoUnit.DAYS.between(from, to) <= 366)
        // Branch and terminal filters are refused outright; only employeeId passes through, as
        // null when it is absent or blank.
        require(input.optionalString("branchId") == null && input.optionalString("terminalId") == null) {
            "هذا الكاشير يدير منشأة واحدة؛ اختر الفترة والموظف فقط"
        }
        return FollowupPeriod(
            "range",
            "$from — $to",
            from,
            to,
            input.optionalString("employeeId")
        )
    }

    /**
     * isNull is also true for an absent key, so missing, JSON null and blank values all give null.
     */
    private fun JSONObject.optionalString(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /**
     * Minor units to two decimals: 12345 becomes 123.45; quantity likewise turns 1500 into 1.500.
     */
    fun money(value: Long): BigDecimal = BigDecimal.valueOf(value, 2)
    internal fun quantity(value: Long): BigDecimal = BigDecimal.valueOf(value, 3)
    /**
     * addExact throws ArithmeticException on overflow instead of wrapping; an empty input sums to
     * 0.
     */
    internal fun sum(values: Iterable<Long>): Long = values.fold(0L, Math::addExact)

    internal fun header(company: String): JSONObject =
        JSONObject().put("schemaVersion", 1).put("companyId", company)

    private fun columns(profit: Boolean = false): JSONArray = JSONArray().also {
        listOf(
            "date" to "التاريخ", "number" to "الرقم", "type" to "النوع", "party" to "الجهة",
            "employee" to "الموظف", "description" to "البيان", "quantity" to "الكمية",
            "net" to "الصافي", "tax" to "الضريبة", "amount" to "الإجمالي"
        ).forEach { (key, title) -> it.put(JSONObject().put("key", key).put("title", title).put("format", when (key) {
            "amount", "net", "tax" -> "money"
            "quantity" -> "quantity"
            "date" -> "date"
            else -> "text"
        })) }
        // grossProfit is appended after the ten fixed columns only when profit is set.
        if (profit) it.put(JSONObject().put("key", "grossProfit")
            .put("title", "مجمل الربح قبل المصروفات").put("format", "money"))
    }

    private fun report(
        rows: List<JSONObject>,
        profit: Boolean = false,
        notice: String? = null
    ): JSONObject {
        var total = BigDecimal.ZERO
        // BigDecimal amounts are added directly; any other value is parsed from its string form,
        // and a missing amount counts as zero.
        rows.forEach { total = total.add(it.opt("amount") as? BigDecimal ?: BigDecimal(it.optString("amount", "0"))) }
        return JSONObject().put("rows", JSONArray(rows)).put("total", total)
            .put("columns", columns(profit)).put("notice", notice ?: JSONObject.NULL)
    }

    internal suspend fun actor(db: AppDatabase, user: FollowupPrincipal) {
        // Reloads the user and compares stamps, so a changed account, or one that yields no
        // principal, fails with IllegalStateException.
        check(FollowupAuthentication.principal(db.securityDao().findUserById(user.id))?.stamp == user.stamp) {
            "تغيرت صلاحية الحساب؛ أعد الربط"
        }
    }

    // Column suffixes select the conversion: Minor -> money, Milli -> quantity, Utc -> ISO instant.
    internal fun rows(db: AppDatabase, sql: String, args: Array<Any?> = emptyArray()): List<JSONObject> =
        buildList {
            // use closes the cursor even when the row cap throws mid-read.
            db.query(sql, args).use { cursor ->
                while (cursor.moveToNext()) {
                    // The check runs before adding, so exactly MAX_RECORDS rows fit and fetching
                    // one more throws.
                    if (size >= MAX_RECORDS) throw FollowupPeriodTooLarge()
                    add(JSONObject().also { row ->
                        cursor.columnNames.forEachIndexed { index, name ->
                            val key = name.removeSuffix("Minor").removeSuffix("Utc").removeSuffix("Milli")
                            row.put(key, when {
                                // NULL is tested first so suffixed columns holding NULL become
                                // JSON null rather than a getLong zero.
                                cursor.isNull(index) -> JSONObject.NULL
                                name.endsWith("Minor") -> money(cursor.getLong(index))
                                name.endsWith("Milli") -> quantity(cursor.getLong(index))
                                // Utc columns hold epoch milliseconds and are emitted as ISO-8601
                                // instants ending in Z.
                                name.endsWith("Utc") -> Instant.ofEpochMilli(cursor.getLong(index)).toString()
                                // Unsuffixed integers stay Long; every other column type is read
                                // with getString.
                                cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                else -> cursor.getString(index)
                            })
                        }
                    })
                }
            }
        }

    suspend fun period(
        db: AppDatabase,
        company: String,
        user: FollowupPrincipal,
        period: FollowupPeriod
    ): JSONObject = db.withTransaction { periodBody(db, user, period, company) }

    suspend fun index(
        db: AppDatabase,
        company: String,
        user: FollowupPrincipal,
        at: Long,
        periods: JSONArray
    ): JSONObject = db.withTransaction { indexBody(db, user, company, at, periods) }

    /**
     * The period's sales invoices, then its returns (as FollowupFacts reads them), one row each;
     * a return counts against the total. The employee filter comes from the period.
     */
    private suspend fun periodBody(db: AppDatabase, user: FollowupPrincipal, period: FollowupPeriod, company: String): JSONObject {
        actor(db, user)
        require(user.has("reports.view") || user.has("sales.history.view"))
        val names = rows(db, "SELECT id,displayName AS name FROM users").associate { it.getString("id") to it.optString("name") }
        val facts = FollowupFacts.read(db, period.start, period.end, period.employee).map { fact ->
            val sign = if (fact.status == "REFUNDED") -1L else 1L
            JSONObject().put("id", remoteId(fact.id)).put("date", Instant.ofEpochMilli(fact.invoiceDateUtc).toString())
                .put("number", fact.invoiceNumber).put("type", if (sign < 0) "مرتجع" else "فاتورة")
                .put("party", fact.customerName ?: JSONObject.NULL)
                .put("employee", names[fact.createdByUserId] ?: JSONObject.NULL)
                .put("description", fact.notes ?: JSONObject.NULL).put("quantity", JSONObject.NULL)
                .put("net", money(sign * (fact.grandTotalMinor - fact.taxTotalMinor)))
                .put("tax", money(sign * fact.taxTotalMinor)).put("amount", money(sign * fact.grandTotalMinor))
        }
        return header(company).put("period", JSONObject().put("id", period.id).put("label", period.label)
            .put("from", period.from.toString()).put("to", period.to.toString())
            .put("employeeId", period.employee ?: JSONObject.NULL))
            .put("sales", report(facts))
    }

    private suspend fun indexBody(db: AppDatabase, user: FollowupPrincipal, company: String, at: Long, periods: JSONArray): JSONObject =
        buildFollowupIndex(db, user, company, at, periods)

    /**
     * A UUID with or without dashes becomes its 32 lowercase hex digits; any other value becomes
     * the first 32 characters of sha256(value).
     */
    fun remoteId(value: String): String =
        value.replace("-", "").takeIf { it.matches(Regex("[a-fA-F0-9]{32}")) }
            ?.lowercase() ?: sha256(value).take(32)

}
