/*
 * Issues fiscal documents inside one Room transaction each: invoices from a draft, credit notes
 * that return quantities from an invoice or debit note, and debit notes that add net amounts to
 * invoice lines. Each public entry point first checks the user's permission. It then fingerprints
 * the request with a length-prefixed SHA-256 hash, and if the operation key and fingerprint were
 * already used it returns the stored document instead of issuing again. After validation it builds
 * line entities priced through FiscalMath and hands them to seal. seal checks the tenders, numbers
 * the document per unit, moves stock, account balances and shift totals, and writes effect rows
 * and an audit entry. The document row itself is inserted last.
 * The top-level helpers map stored line entities to VAT and amount values, and key VAT classes
 * by category and rate.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.withTransaction
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AccountEntryEntity
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.AuditLogEntity
import sa.zalmetra.pos.data.FinancialAccountEntity
import sa.zalmetra.pos.data.isFinancial
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

internal fun VatClass.key() = "${category.name}:${rateBasisPoints ?: "NA"}"
internal fun FiscalLineEntity.vat() = VatClass(VatCategory.valueOf(category), rateBasisPoints, reasonCode, reason)
internal fun FiscalLineEntity.amount() = FiscalAmountLine(id, quantityMilli, netUnitPrice, vat(), lineAllowanceMinor, lineNetMinor, lineVatMinor, documentAllowanceMinor, taxableMinor)

/**
 * beforeSeal runs inside seal after every other row is written and before the document insert, so
 * an exception from it rolls back the whole transaction.
 */
class FiscalCore(private val db: AppDatabase, private val beforeSeal: () -> Unit = {}) {
    init {
        check(false) { "Fiscal issuing is disabled for customer databases" }
    }

    private val dao get() = db.fiscalDocuments()

    // Throws IllegalArgumentException unless the user exists, is active and holds the permission;
    // the exception aborts the surrounding transaction before anything is written.
    private suspend fun authorize(user: String, permission: AppPermission) {
        val account = db.securityDao().findUserById(user)
        require(
            account != null && account.isActive &&
                AccessControl.has(account, permission)
        ) {
            "Fiscal operation not authorized"
        }
    }

    // Each part is prefixed with its byte length so that part boundaries are unambiguous.
    private fun hash(parts: List<String>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (value in parts) {
            // Kotlin's toByteArray defaults to UTF-8, so the byte length, not the character count,
            // is what gets prefixed.
            val bytes = value.toByteArray()
            // ByteBuffer is big-endian by default. ["ab","c"] and ["a","bc"] give different hashes
            // because their prefixes are 2,1 versus 1,2.
            digest.update(ByteBuffer.allocate(4).putInt(bytes.size).array())
            digest.update(bytes)
        }
        // Output is 64 lowercase hex characters, the form stored as requestHash and compared in
        // retry.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    private fun tenderFields(value: List<FiscalTender>): List<String> {
        // Order is preserved, so the same tenders listed in a different order give a different
        // fingerprint and count as a different request.
        return value.flatMap { listOf(it.accountId, it.amountMinor.toString()) }
    }

    // The key must be 8 to 100 letters, digits, underscores or hyphens. It returns null when the
    // key is unused, so the caller goes on to issue. It returns the stored document when the
    // fingerprint matches, and rejects a reused key with a different fingerprint.
    private suspend fun retry(key: String, fingerprint: String): FiscalDocumentEntity? {
        require(Regex("[A-Za-z0-9_-]{8,100}").matches(key))
        val existing = dao.byOperation(key) ?: return null
        require(existing.requestHash == fingerprint) {
            "Operation key reused for a different request"
        }
        return existing
    }

    suspend fun issue(
        draft: FiscalInvoiceDraft,
        user: String
    ): FiscalDocumentEntity = db.withTransaction {
        // Authorization runs before the replay check, so a replayed request still needs a
        // currently active user with SELL.
        authorize(user, AppPermission.SELL)
        // The user is part of the fingerprint, so another user replaying the same key is rejected
        // as a different request. A missing buyer contributes the fixed marker NO_BUYER so it
        // cannot collide with an empty buyer.
        val hashValue = hash(
            listOf(
                "INVOICE", user, draft.subtype.name, draft.supplyDate, draft.documentDiscountNetMinor.toString(),
                draft.discountReason, draft.roundingMinor.toString(), draft.roundingReason
            ) + draft.seller.fields() + (draft.buyer?.fields() ?: listOf("NO_BUYER")) +
                draft.lines.flatMap { line ->
                    listOf(
                        line.productId, line.unitCode, line.price.key, line.price.quantityMilli.toString(),
                        line.price.unitPrice, line.price.includesVat.toString(),
                        line.price.lineDiscountMinor.toString(), line.price.vat.category.name,
                        line.price.vat.rateBasisPoints.toString(), line.price.vat.reasonCode,
                        line.price.vat.reason
                    )
                } + tenderFields(draft.tenders)
        )
        // A replay returns before validation, unit checks and pricing, so the stored document
        // comes back unchanged.
        retry(draft.operationKey, hashValue)?.let { return@withTransaction it }

        draft.seller.validate(true, true)
        // A STANDARD invoice must have a buyer; other subtypes validate the buyer only when one is
        // given.
        if (draft.subtype == FiscalSubtype.STANDARD) requireNotNull(draft.buyer).validate(true)
        else draft.buyer?.validate(false)
        // A tender whose account id starts with CREDIT: is a sale on account, and at most one is
        // allowed. Its amount must be positive. The id after the prefix must name an existing
        // active customer whose name equals the buyer's Arabic name, so a null buyer fails.
        val credits = draft.tenders.filter { it.accountId.startsWith("CREDIT:") }
        require(credits.size <= 1)
        credits.singleOrNull()?.let { tender ->
            require(tender.amountMinor > 0)
            val customer = requireNotNull(db.partnerDao().findCustomer(tender.accountId.removePrefix("CREDIT:")))
            require(customer.isActive && draft.buyer?.nameAr == customer.name) {
                "Credit requires an identified buyer"
            }
        }
        // The parsed date is discarded; the call only makes a supply date that is not in ISO
        // yyyy-MM-dd form throw.
        LocalDate.parse(draft.supplyDate)
        // A nonzero document discount or rounding must carry a non-blank reason; zero needs none.
        require(draft.documentDiscountNetMinor == 0L || draft.discountReason.isNotBlank())
        require(draft.roundingMinor == 0L || draft.roundingReason.isNotBlank())
        require(draft.lines.all { it.unitCode in setOf("PCE", "KGM", "LTR") })
        require(draft.lines.all { it.price.vat.reasonCode !in setOf("VATEX-SA-EDU", "VATEX-SA-HEA") })

        // A local fiscal unit must exist, and its VAT number and seller name must equal the draft
        // seller's.
        val unit = db.fiscalDao().get()
        require(unit != null) { "Prepare the local fiscal unit first" }
        require(unit.vatNumber == draft.seller.vatNumber && unit.sellerName == draft.seller.nameAr)
        // The zip below pairs draft lines with these priced lines by position, so calculate is
        // relied on to return one result per input line in the same order.
        val priced = FiscalMath.calculate(
            draft.lines.map { it.price },
            draft.documentDiscountNetMinor,
            draft.roundingMinor
        )
        // Line ids are this id followed by the line index, for example "<uuid>:0", which keeps
        // them unique per document.
        val id = UUID.randomUUID().toString()
        // Each product must exist, be active, not deleted and have an Arabic name. Quantity and
        // stock quantity start equal, and originalLineId is null because an invoice has no source.
        // Cost scales the product's cost per 1000 milli, so a cost of 250 at 1500 milli gives 375.
        val lines = draft.lines.zip(priced.lines).mapIndexed { index, (request, value) ->
            val product = requireNotNull(db.catalogDao().findProduct(request.productId))
            require(product.isActive && !product.isDeleted && product.nameAr.isNotBlank())
            FiscalLineEntity(
                "$id:$index", id, index, null, product.id, product.nameAr, product.nameEn.orEmpty(),
                request.unitCode, value.quantityMilli, value.quantityMilli, value.netUnitPrice,
                value.vat.category.name, value.vat.rateBasisPoints, value.vat.reasonCode, value.vat.reason,
                value.lineAllowanceMinor, value.lineNetMinor, value.lineVatMinor,
                value.documentAllowanceMinor, value.taxableMinor,
                FiscalMath.proportion(product.costMinor, value.quantityMilli, 1000L),
                request.price.unitPrice, request.price.includesVat
            )
        }
        val seller = draft.seller.json()
        // With no buyer the stored buyer JSON is an empty object.
        val buyer = draft.buyer?.json() ?: "{}"
        // The stored reason joins the non-blank discount and rounding reasons with a bullet and is
        // empty when both are blank.
        seal(
            id, draft.operationKey, hashValue, "INVOICE", draft.subtype.name, null, unit.unitId,
            draft.supplyDate, seller, buyer, lines, priced,
            draft.tenders, user, listOf(draft.discountReason, draft.roundingReason).filter { it.isNotBlank() }.joinToString(" • ")
        )
    }

    suspend fun credit(
        key: String,
        originalId: String,
        returns: List<FiscalReturnLine>,
        reason: String,
        tenders: List<FiscalTender>,
        user: String
    ): FiscalDocumentEntity = db.withTransaction {
        // Credit notes need REFUND rather than SELL.
        authorize(user, AppPermission.REFUND)
        val hashValue = hash(
            listOf("CREDIT", user, originalId, reason) +
                returns.flatMap { listOf(it.originalLineId, it.quantityMilli.toString()) } +
                tenderFields(tenders)
        )
        retry(key, hashValue)?.let { return@withTransaction it }
        // The reason must be 1 to 500 characters, and at least one line must be returned.
        require(reason.isNotBlank() && reason.length <= 500 && returns.isNotEmpty())
        // Each original line may appear once per request, so quantities for one line cannot be
        // split across entries.
        require(returns.map { it.originalLineId }.distinct().size == returns.size)
        val original = requireNotNull(dao.document(originalId))
        // Only INVOICE or DEBIT documents of calculation version SMCO-FISCAL-1 can be credited.
        require(original.kind in setOf("INVOICE", "DEBIT") && original.calculationVersion == "SMCO-FISCAL-1")
        val originalLines = dao.lines(originalId)
        // Lines from earlier credit notes on this original, keyed by the line they returned, used
        // to find remaining quantities and amounts.
        val credited = dao.creditedLines(originalId).groupBy { it.originalLineId }
        val id = UUID.randomUUID().toString()
        val rawLines = returns.mapIndexed { index, request ->
            val source = originalLines.single { it.id == request.originalLineId }
            val priorLines = credited[source.id].orEmpty()
            val prior = FiscalMath.sum(priorLines.map { it.quantityMilli })
            // The quantity must be positive and no more than the original quantity minus what
            // earlier credits returned.
            require(request.quantityMilli > 0 && request.quantityMilli <= source.quantityMilli - prior) {
                "Return quantity exceeds remaining quantity"
            }
            // Shares are computed as the proportion for the cumulative quantity minus what was
            // already credited. All credited shares therefore add up to proportion at the
            // cumulative quantity, and rounding does not build up across returns.
            val cumulative = Math.addExact(prior, request.quantityMilli)
            // Example, if proportion rounds to nearest: taxable 1000 over 3000 milli, returned
            // 1000 at a time, gives cumulative 333, 667, 1000 and shares 333, 334, 333.
            val taxable = FiscalMath.proportion(
                source.taxableMinor, cumulative, source.quantityMilli
            ) - FiscalMath.sum(priorLines.map { it.taxableMinor })
            val cost = FiscalMath.proportion(
                source.costMinor, cumulative, source.quantityMilli
            ) - FiscalMath.sum(priorLines.map { it.costMinor })
            val stock = FiscalMath.proportion(
                source.stockQuantityMilli, cumulative, source.quantityMilli
            ) - FiscalMath.sum(priorLines.map { it.stockQuantityMilli })
            val vat = source.vat()
            // Allowances are zeroed because taxable is already net of them. The unit price is
            // taxable (scale 2) divided by quantity (scale 3) to 24 places, half up: taxable 1000
            // over 3000 milli gives 3.333… per unit.
            source.copy(
                id = "$id:$index",
                documentId = id,
                ordinal = index,
                originalLineId = source.id,
                quantityMilli = request.quantityMilli,
                stockQuantityMilli = stock,
                netUnitPrice = BigDecimal.valueOf(taxable, 2)
                    .divide(BigDecimal.valueOf(request.quantityMilli, 3), 24, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString(),
                lineAllowanceMinor = 0L,
                lineNetMinor = taxable,
                lineVatMinor = FiscalMath.tax(taxable, vat),
                documentAllowanceMinor = 0L,
                taxableMinor = taxable,
                costMinor = cost
            ).let { it.copy(inputUnitPrice = it.netUnitPrice) }
        }
        // True only when, for every original line, earlier and current returns together equal the
        // original quantity.
        val fullyCredited = originalLines.all { line ->
            FiscalMath.sum(credited[line.id].orEmpty().map { it.quantityMilli }) +
                FiscalMath.sum(rawLines.filter { it.originalLineId == line.id }.map { it.quantityMilli }) == line.quantityMilli
        }
        // An original with payment rounding may only be credited in full, and then its whole
        // rounding is carried into this credit's totals.
        require(original.roundingMinor == 0L || fullyCredited) {
            "Partial return with payment rounding needs a reviewed adjustment"
        }
        val priced = FiscalMath.totals(
            rawLines.map { it.amount() }, if (fullyCredited) original.roundingMinor else 0L
        )
        // Credit VAT effects are stored negative by seal, so subtracting them gives a positive
        // running total of credited tax per VAT key.
        val priorCredits = dao.credits(originalId)
        val priorVat = priorCredits.flatMap { dao.effects(it.id) }
            .filter { it.kind == "VAT" }
            .groupingBy { it.targetId }
            .fold(0L) { total, item -> Math.subtractExact(total, item.amount) }
        val originalBreakdown = FiscalMath.totals(originalLines.map { it.amount() })
        // For each original VAT group, the tax already credited, plus this credit's tax, plus the
        // tax on the taxable amount still left, must equal the original group tax. This stops
        // rounding across partial returns from drifting away from the invoice.
        originalBreakdown.groups.forEach { group ->
            val priorTaxable = FiscalMath.sum(
                credited.values.flatten().filter { it.vat() == group.vat }
                    .map { it.taxableMinor }
            )
            val currentTaxable = priced.groups.firstOrNull { it.vat == group.vat }
                ?.taxableMinor ?: 0L
            val remainingTaxable = group.taxableMinor - priorTaxable - currentTaxable
            // Example at 15% with nearest rounding: group taxable 1000 and tax 150, prior 333
            // taxed 50, current 333 taxed 50, remaining 334 taxed 50, total 150, accepted.
            val cumulativeTax = (priorVat[group.vat.key()] ?: 0L) +
                (priced.groups.firstOrNull { it.vat == group.vat }?.taxMinor ?: 0L) +
                FiscalMath.tax(remainingTaxable, group.vat)
            require(cumulativeTax == group.taxMinor) {
                "فروق هللات المرتجع الجزئي تحتاج تسوية ضريبية مراجعة؛ لم تسجل العملية"
            }
        }
        // The ledger check on the tenders against the original runs after all quantity and VAT
        // checks and before anything is written.
        FiscalCreditLedger(db).validateCredit(originalId, tenders)
        // The credit reuses the original's subtype, unit, supply date and party JSON, so these
        // cannot differ from the document being corrected.
        seal(
            id, key, hashValue, "CREDIT", original.subtype, originalId, original.unitId,
            original.supplyDate, original.sellerJson, original.buyerJson,
            rawLines, priced, tenders, user, reason
        )
    }

    suspend fun debit(
        key: String,
        originalId: String,
        increases: List<FiscalDebitLine>,
        reason: String,
        tenders: List<FiscalTender>,
        user: String
    ): FiscalDocumentEntity = db.withTransaction {
        // Debit notes need FINANCE permission.
        authorize(user, AppPermission.FINANCE)
        val hashValue = hash(
            listOf("DEBIT", user, originalId, reason) +
                increases.flatMap { listOf(it.originalLineId, it.netIncreaseMinor.toString()) } +
                tenderFields(tenders)
        )
        retry(key, hashValue)?.let { return@withTransaction it }
        require(reason.isNotBlank() && reason.length <= 500 && increases.isNotEmpty())
        require(increases.map { it.originalLineId }.distinct().size == increases.size)
        // Debit notes cannot be settled on a customer's credit account; every tender must post to
        // an account.
        require(tenders.none { it.accountId.startsWith("CREDIT:") }) {
            "Credit debit-note settlement requires a later profile"
        }
        val original = requireNotNull(dao.document(originalId))
        // Only invoices can be debited, not credit or debit notes.
        require(original.kind == "INVOICE" && original.calculationVersion == "SMCO-FISCAL-1")
        val sourceLines = dao.lines(originalId)
        val id = UUID.randomUUID().toString()
        // Each increase must be positive and becomes a line of quantity 1.000 with no stock or
        // cost. Its unit price is the increase in major units, so 1250 becomes "12.50".
        val difference = increases.mapIndexed { index, request ->
            require(request.netIncreaseMinor > 0)
            val source = sourceLines.single { it.id == request.originalLineId }
            source.copy(
                id = "$id:$index",
                documentId = id,
                ordinal = index,
                originalLineId = source.id,
                quantityMilli = 1000L,
                stockQuantityMilli = 0L,
                netUnitPrice = BigDecimal.valueOf(request.netIncreaseMinor, 2).toPlainString(),
                lineAllowanceMinor = 0L,
                lineNetMinor = request.netIncreaseMinor,
                lineVatMinor = FiscalMath.tax(request.netIncreaseMinor, source.vat()),
                documentAllowanceMinor = 0L,
                taxableMinor = request.netIncreaseMinor,
                costMinor = 0L
            ).let { it.copy(inputUnitPrice = it.netUnitPrice) }
        }
        val priced = FiscalMath.totals(difference.map { it.amount() })
        seal(
            id, key, hashValue, "DEBIT", original.subtype, originalId, original.unitId,
            original.supplyDate, original.sellerJson, original.buyerJson,
            difference, priced, tenders, user, reason
        )
    }

    private suspend fun seal(
        id: String,
        key: String,
        fingerprint: String,
        kind: String,
        subtype: String,
        original: String?,
        unitId: String,
        supplyDate: String,
        sellerJson: String,
        buyerJson: String,
        rawLines: List<FiscalLineEntity>,
        priced: FiscalTotals,
        tenders: List<FiscalTender>,
        user: String,
        reason: String
    ): FiscalDocumentEntity {
        // The issuing user must have an open shift, and an INCOME account must exist to receive
        // net revenue.
        var shift = requireNotNull(db.shiftDao().findOpenShift(user)) { "Open a shift before fiscal posting" }
        val income = requireNotNull(db.financeDao().firstByType("INCOME")) { "Income classification account required" }
        // Tenders must be non-negative, use distinct accounts and add up exactly to the payable
        // amount; a zero payable needs tenders summing to zero.
        require(tenders.all { it.amountMinor >= 0 })
        require(tenders.map { it.accountId }.distinct().size == tenders.size)
        require(FiscalMath.sum(tenders.map { it.amountMinor }) == priced.payableMinor) {
            "Settlement does not match fiscal payable amount"
        }
        // A credit note uses sign -1, which reverses every stock, balance, shift and effect
        // movement an invoice or debit would make.
        val sign = if (kind == "CREDIT") -1L else 1L
        // Numbers run per fiscal unit as the last number plus one; addExact throws rather than
        // wrap.
        val number = Math.addExact(dao.lastNumber(unitId) ?: 0L, 1L)
        val now = System.currentTimeMillis()
        // Type codes are 381 for credit, 383 for debit and 388 for invoice, and the transaction
        // code follows the subtype. The xml, counter, previousHash and signature fields are stored
        // as JSON null.
        val technical = JSONObject()
            .put("typeCode", if (kind == "CREDIT") "381" else if (kind == "DEBIT") "383" else "388")
            .put("transactionCode", if (subtype == "STANDARD") "0100000" else "0200000")
            .put("xml", JSONObject.NULL)
            .put("counter", JSONObject.NULL)
            .put("previousHash", JSONObject.NULL)
            .put("signature", JSONObject.NULL)
            .toString()
        // One summary entry per VAT group; a group with no rate stores JSON null for it.
        val summary = JSONArray(priced.groups.map {
            JSONObject()
                .put("category", it.vat.category.name)
                .put("rateBasisPoints", it.vat.rateBasisPoints ?: JSONObject.NULL)
                .put("reasonCode", it.vat.reasonCode)
                .put("reason", it.vat.reason)
                .put("taxableMinor", it.taxableMinor)
                .put("taxMinor", it.taxMinor)
        }).toString()
        val document = FiscalDocumentEntity(
            id, key, fingerprint, number, kind, subtype, original, unitId, now,
            supplyDate, sellerJson, buyerJson, priced.netMinor, priced.taxMinor, priced.totalMinor,
            priced.roundingMinor, priced.payableMinor, reason, user, shift.id,
            phaseTwoJson = technical, taxBreakdownJson = summary
        )
        val effects = mutableListOf<FiscalEffectEntity>()
        // Only lines with stock quantity move stock, so debit lines are skipped. An invoice line
        // of 1500 milli subtracts 1500, and a credit of 500 milli adds 500 back.
        rawLines.filter { it.stockQuantityMilli != 0L }.forEach { line ->
            val product = requireNotNull(db.catalogDao().findProduct(line.productId))
            val delta = -sign * line.stockQuantityMilli
            db.catalogDao().updateProduct(
                product.copy(
                    currentQuantityMilli = Math.addExact(
                        product.currentQuantityMilli, delta
                    ),
                    updatedAtUtc = document.issuedAtUtc
                )
            )
            effects += FiscalEffectEntity("${line.id}:STOCK", id, "STOCK", line.productId, delta)
        }
        var cash = 0L
        var card = 0L
        var transfer = 0L
        tenders.forEach { tender ->
            if (tender.accountId.startsWith("CREDIT:")) {
                effects += FiscalEffectEntity(
                    "$id:RECEIVABLE", id, "RECEIVABLE", tender.accountId.removePrefix("CREDIT:"),
                    Math.multiplyExact(sign, tender.amountMinor)
                )
                return@forEach
            }
            val account = requireNotNull(db.financeDao().findAccount(tender.accountId))
            // Other tenders must name an active financial account, and cash must go to the drawer
            // account of the user's open shift.
            require(account.isActive && account.isFinancial())
            if (account.type == "CASH") require(account.id == shift.accountId) {
                "Cash must use the open shift's drawer"
            }
            // The signed amount changes the account balance. Only CASH, CARD and BANK accounts add
            // to the shift's sales totals; other types still post but leave the shift unchanged.
            val delta = sign * tender.amountMinor
            post(account, delta, id, user)
            effects += FiscalEffectEntity("$id:ACCOUNT:${account.id}", id, "ACCOUNT", account.id, delta)
            when (account.type) {
                "CASH" -> cash = Math.addExact(cash, delta)
                "CARD" -> card = Math.addExact(card, delta)
                "BANK" -> transfer = Math.addExact(transfer, delta)
            }
        }
        // Income receives the net amount without VAT, negated for credits.
        post(income, priced.netMinor * sign, id, user)
        effects += FiscalEffectEntity(
            "$id:REVENUE", id, "REVENUE", "NET_SALES",
            priced.netMinor * sign
        )
        // The cost effect is the sum of line costs, which is zero for debit lines.
        effects += FiscalEffectEntity(
            "$id:COST", id, "COST", "COST_OF_SALES",
            FiscalMath.sum(rawLines.map { it.costMinor }) * sign
        )
        // A rounding effect is written only when the rounding is nonzero.
        if (priced.roundingMinor != 0L) effects += FiscalEffectEntity(
            "$id:ROUNDING", id, "ROUNDING", "PAYABLE_ROUNDING",
            priced.roundingMinor * sign
        )
        // VAT effects are keyed by group.vat.key(), the same key credit looks up in priorVat to
        // total earlier credited tax.
        priced.groups.forEach { group ->
            effects += FiscalEffectEntity(
                "$id:VAT:${group.vat.key()}", id, "VAT", group.vat.key(),
                group.taxMinor * sign
            )
        }
        // The shift row was read at the start of seal and is written back once with the
        // accumulated tender totals.
        shift = shift.copy(
            cashSalesMinor = Math.addExact(shift.cashSalesMinor, cash),
            cardSalesMinor = Math.addExact(shift.cardSalesMinor, card),
            transferSalesMinor = Math.addExact(shift.transferSalesMinor, transfer)
        )
        db.shiftDao().update(shift)
        // Lines, effects and the audit entry are all written before the document, so the document
        // row appears only when everything else succeeded.
        dao.insertLines(rawLines)
        dao.insertEffects(effects)
        db.securityDao().insertAudit(
            AuditLogEntity(
                UUID.randomUUID().toString(), kind, "FISCAL_DEVELOPMENT", id, user, reason
            )
        )
        beforeSeal()
        dao.insertDocument(document)
        return document
    }

    private suspend fun post(account: FinancialAccountEntity, delta: Long, id: String, user: String) {
        // addExact throws on overflow, so the balance never wraps. The entry records the balance
        // before and after, taken from the account as passed in.
        val balance = Math.addExact(account.balanceMinor, delta)
        db.financeDao().updateAccount(
            account.copy(balanceMinor = balance)
        )
        db.financeDao().insertEntry(
            AccountEntryEntity(
                UUID.randomUUID().toString(), account.id, "FISCAL", delta, account.balanceMinor,
                balance, "FISCAL_DOCUMENT", id, "Development fiscal posting by $user"
            )
        )
    }
}
