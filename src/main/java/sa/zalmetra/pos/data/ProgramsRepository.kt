/*
 * Keeps loyalty and promotion data for the point of sale: it numbers sequences, validates and
 * stores loyalty and promotion settings with an audit record, and keeps a per-customer loyalty
 * ledger. recordSale and refund each add ledger entries through entry and then rewrite the
 * customer's point balance and lifetime spend, so the ledger and the customer row change together.
 * Progress is the running sum of units in one program's entries, and points are awarded each time
 * that sum crosses a multiple of the threshold.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import sa.zalmetra.shared.tr

class ProgramsRepository(private val db: AppDatabase) {
    data class Award(
        val earned: Long = 0,
        val redeemed: Long = 0,
        val progress: Long = 0,
        val threshold: Long = 1
    )

    /**
     * Returns one more than the last stored number for the key, starting at 1 when none exists,
     * and saves it as the new last number; Math.addExact throws rather than wrapping at
     * Long.MAX_VALUE.
     */
    suspend fun nextNumber(key: String): Long {
        val next = Math.addExact(db.programsDao().lastNumber(key) ?: 0L, 1L)
        db.programsDao().saveSequence(NumberSequenceEntity(key, next))
        return next
    }

    suspend fun saveLoyalty(config: LoyaltyConfigEntity, user: String): Unit = db.withTransaction {
        require(
            config.mode in setOf("SPEND", "VISITS") &&
                config.spendThresholdMinor in 1L..100_000_000L &&
                config.invoiceThreshold in 1..10_000 &&
                config.minimumInvoiceMinor in 0L..100_000_000L &&
                config.rewardPoints in 1L..100_000L &&
                config.pointValueMinor in 1L..100_000L
        ) { tr("راجع إعدادات برنامج الولاء") }
        // With no stored config, a default entity is the baseline, so the comparison below decides
        // whether the program id is kept.
        val current = db.settingsDao().getLoyaltyConfig() ?: LoyaltyConfigEntity()
        // The program id is kept only when nothing but the enabled flag and point value changed.
        val sameBalanceEffect = current.copy(
            isEnabled = config.isEnabled,
            pointValueMinor = config.pointValueMinor,
            programId = config.programId
        ) == config
        // recordSale and refund read entries by program id, so a fresh id keeps new progress apart
        // from entries under the old one.
        val program = if (sameBalanceEffect) current.programId else UUID.randomUUID().toString()
        db.settingsDao().upsertLoyaltyConfig(config.copy(id = "default", programId = program))
        audit(user, "LOYALTY", "default", tr("تحديث برنامج الولاء"))
    }

    suspend fun savePromotion(p: PromotionEntity, user: String): Unit = db.withTransaction {
        require(
            p.name.isNotBlank() && p.name.length <= 100 &&
                p.endsAt > p.startsAt && p.value > 0 &&
                p.kind in setOf("PERCENT", "AMOUNT") &&
                p.targetType in setOf("PRODUCT", "CATEGORY") &&
                p.targetIds.isNotBlank()
        ) { tr("أكمل بيانات العرض والفترة والأصناف") }
        // The mask must fit in the seven low bits.
        require(p.weekdaysMask in 0..127) { tr("أيام العرض غير صحيحة") }
        // PERCENT values are capped at 10,000 and AMOUNT values at 100,000,000.
        require(
            if (p.kind == "PERCENT") p.value <= 10_000
            else p.value <= 100_000_000L
        ) { tr("قيمة الخصم غير صحيحة") }
        db.programsDao().savePromotion(p.copy(name = p.name.trim()))
        audit(user, "PROMOTION", p.id, tr("حفظ العرض {0}", p.name))
    }

    suspend fun enablePromotion(id: String, enabled: Boolean, user: String): Unit = db.withTransaction {
        db.programsDao().enablePromotion(id, enabled)
        audit(user, "PROMOTION", id, tr("تغيير حالة العرض"))
    }

    suspend fun recordSale(
        customer: CustomerEntity?,
        total: Long,
        credit: Long,
        redeemedMinor: Long,
        id: String,
        number: String,
        config: LoyaltyConfigEntity
    ): Award {
        // The null or cash customer earns nothing and may not redeem, so it gets an empty Award
        // with threshold 1.
        require(redeemedMinor >= 0)
        if (customer == null || customer.id == "cash-customer") {
            require(redeemedMinor == 0L)
            return Award()
        }
        if (redeemedMinor > 0) require(config.isEnabled) { tr("برنامج الولاء غير مفعل") }
        // Redemption must be whole points: 500 minor with a point value of 50 gives 10 points,
        // while 510 is rejected.
        require(redeemedMinor % config.pointValueMinor == 0L) { tr("أعد اختيار رصيد النقاط") }
        val redeemPoints = redeemedMinor / config.pointValueMinor
        // A negative balance counts as zero, so any redemption then fails.
        require(redeemPoints <= customer.loyaltyPoints.coerceAtLeast(0)) {
            tr("رصيد نقاط العميل غير كاف\u064d")
        }
        // Only the part not on credit counts. SPEND earns one unit per minor unit, VISITS one unit
        // per qualifying invoice, and a disabled program or an invoice under the minimum earns
        // none.
        val eligible = (total - credit).coerceAtLeast(0)
        val units = if (!config.isEnabled || eligible <= 0 || eligible < config.minimumInvoiceMinor) 0L
        else if (config.mode == "SPEND") eligible else 1L
        val threshold = if (config.mode == "SPEND") config.spendThresholdMinor
        else config.invoiceThreshold.toLong()
        val entries = db.programsDao().entries(customer.id, config.programId)
        val beforeUnits = entries.sumOf { it.units }.coerceAtLeast(0)
        // Points come from threshold crossings: with threshold 1000, 2500 prior units and 1800 new
        // ones, 4300/1000 − 2500/1000 = 2 crossings, times rewardPoints.
        val earned = (Math.addExact(beforeUnits, units) / threshold - beforeUnits / threshold) *
            config.rewardPoints
        if (units > 0) {
            entry(
                customer.id, id, number, config.programId, "EARN",
                earned, units, threshold, config.rewardPoints
            )
        }
        if (redeemPoints > 0) {
            entry(
                customer.id, id, number, config.programId, "REDEEM",
                -redeemPoints, 0, threshold, config.rewardPoints
            )
        }
        db.partnerDao().upsertCustomer(
            customer.copy(
                loyaltyPoints = Math.addExact(customer.loyaltyPoints - redeemPoints, earned),
                lifetimeSpendMinor = Math.addExact(customer.lifetimeSpendMinor, total)
            )
        )
        // Progress is the remainder toward the next threshold, 300 in the example above.
        return Award(earned, redeemPoints, Math.addExact(beforeUnits, units) % threshold, threshold)
    }

    suspend fun refund(customer: CustomerEntity, invoice: SalesInvoiceEntity) {
        if (customer.id == "cash-customer") return
        val earning = db.programsDao().earning(invoice.id)
        // The invoice's units are removed and the points target is recomputed. With 4300 units,
        // 1800 from this invoice, threshold 1000 and reward 10, the target is 20. If EARN and
        // ADJUST entries hold 40, the change is −20.
        val pointChange = if (earning == null) 0L else {
            val entries = db.programsDao().entries(customer.id, earning.programId)
            val units = (entries.sumOf { it.units } - earning.units).coerceAtLeast(0)
            val target = units / earning.threshold * earning.reward
            val existed = entries.filter { it.type in setOf("EARN", "ADJUST") }.sumOf { it.points }
            target - existed
        }
        if (earning != null) {
            entry(
                customer.id, invoice.id, invoice.invoiceNumber, earning.programId, "ADJUST",
                pointChange, -earning.units, earning.threshold, earning.reward
            )
        }
        // Points redeemed on the invoice are handed back as a RESTORE entry. Without an earning it
        // falls back to "refund" as the program id.
        val earnedWhileRedeeming = invoice.loyaltyRedeemedPoints
        if (earnedWhileRedeeming > 0) {
            entry(
                customer.id, invoice.id, invoice.invoiceNumber,
                earning?.programId ?: "refund", "RESTORE", earnedWhileRedeeming,
                0, 1, 0
            )
        }
        db.partnerDao().upsertCustomer(
            customer.copy(
                loyaltyPoints = customer.loyaltyPoints +
                    pointChange + invoice.loyaltyRedeemedPoints,
                lifetimeSpendMinor = (customer.lifetimeSpendMinor - invoice.grandTotalMinor)
                    .coerceAtLeast(0)
            )
        )
    }

    /**
     * Writes one ledger row with a new random id and the current time in milliseconds.
     */
    private suspend fun entry(
        customer: String,
        invoice: String,
        number: String,
        program: String,
        type: String,
        points: Long,
        units: Long,
        threshold: Long,
        reward: Long
    ) {
        db.programsDao().insertEntry(
            LoyaltyEntryEntity(
                UUID.randomUUID().toString(), customer, invoice, number, program, type,
                points, units, threshold, reward, System.currentTimeMillis()
            )
        )
    }

    /**
     * Every audit row written here uses the action "UPDATE".
     */
    private suspend fun audit(user: String, type: String, id: String, text: String) {
        db.securityDao().insertAudit(
            AuditLogEntity(UUID.randomUUID().toString(), "UPDATE", type, id, user, text)
        )
    }
}
