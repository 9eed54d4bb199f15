/*
 * Records a finance voucher: it runs the write guard, checks the user's permissions, validates the
 * fields and accounts, then inserts the voucher and posts its ledger lines. A receipt posts a
 * positive amount to the chosen account, and every other type posts a negative one. An expense
 * also posts the amount to an expense account, and a transfer posts the opposite amount to the
 * counter account. When the voucher has an open shift, the shift's totals are updated, and the
 * audit entry is written last.
 */
package sa.zalmetra.pos.data

import java.util.UUID
import sa.zalmetra.pos.domain.VoucherPurpose
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

suspend fun OperationsRepository.createVoucherRecord(
    settlement: Boolean,

    userId: String,

    type: String,

    purpose: String,

    amountMinor: Long,

    description: String,

    counterAccountId: String?,

    accountId: String,

    forBranchOffice: Boolean,

    customerId: String?,

    supplierId: String?,

    externalReference: String?

): VoucherEntity {

    // Runs settle() when settlement is set and writeGuard() otherwise, before any lookup or write.
    if (settlement) settle() else writeGuard()

    val actor = database.securityDao().findUserById(userId)

    // The user must exist, be active, and hold both FINANCE and the permission voucherPermission
    // gives for this type, otherwise check throws.
    check(

        actor?.isActive == true &&

            AccessControl.has(actor, AppPermission.FINANCE) &&

            AccessControl.has(actor, AccessControl.voucherPermission(type))

    ) { "ليس لديك صلاحية تنفيذ هذه العملية".tr() }

    require(purpose in VoucherPurpose.allowed(type))

    require(amountMinor > 0) { "أدخل مبلغًا أكبر من صفر".tr() }

    require(type in setOf("RECEIPT", "PAYMENT", "EXPENSE", "TRANSFER")) { "نوع السند غير صحيح".tr() }

    require(description.isNotBlank()) { "بيان السند مطلوب".tr() }

    // With the next two checks, a counter account is present exactly when the type is TRANSFER,
    // and it must differ from accountId.
    require(counterAccountId == null || counterAccountId != accountId) { "حسابا التحويل يجب أن يكونا مختلفين".tr() }

    require(type != "TRANSFER" || counterAccountId != null) { "اختر الحساب المستلم للتحويل".tr() }

    require(type == "TRANSFER" || counterAccountId == null) { "الحساب المقابل مخصص للتحويل فقط".tr() }

    // Branch-office vouchers never get a shift, so the shift update below is skipped for them.
    val openShift = if (forBranchOffice) null else database.shiftDao().findOpenShift(userId)

    val account = checkNotNull(database.financeDao().findAccount(accountId)) { "الحساب غير موجود".tr() }

    require(account.isActive && account.isFinancial) { "اختر حسابًا ماليًا: صندوق أو شبكة أو بنك".tr() }

    counterAccountId?.let {

        val counter = checkNotNull(database.financeDao().findAccount(it)) { "الحساب المقابل غير موجود".tr() }

        require(counter.isActive && counter.isFinancial) { "اختر حسابًا ماليًا: صندوق أو شبكة أو بنك".tr() }

    }

    // Example: a RECEIPT of 500 posts +500, while a PAYMENT, EXPENSE or TRANSFER of 500 posts
    // -500.
    val signedAmount = if (type == "RECEIPT") amountMinor else -amountMinor

    val voucherId = UUID.randomUUID().toString()

    // Transfers and other vouchers draw numbers from separate sequences.
    val voucherNumber = if (type == "TRANSFER") "T-" + ProgramsRepository(database).nextNumber("TRANSFERS") else "V-" + ProgramsRepository(database).nextNumber("VOUCHERS")

    val voucher = VoucherEntity(voucherId, voucherNumber, type, accountId, counterAccountId, customerId, supplierId, amountMinor, description = description, reference = externalReference, purpose = purpose, shiftId = openShift?.id, createdBy = userId)

    database.financeDao().insertVoucher(voucher)

    post(account, signedAmount, type, voucherId, description)

    if (type == "EXPENSE") {

        val expenseAccountId = "expense-" + purpose

        // GENERAL takes the first EXPENSE-type account, and other purposes look up
        // expense-<purpose>. If none is found, an account with that id is created and upserted
        // before posting.
        val expenseAccount = (if (purpose != "GENERAL") database.financeDao().findAccount(expenseAccountId) else database.financeDao().firstByType("EXPENSE")) ?: FinancialAccountEntity(id = expenseAccountId, code = "E-$purpose", name = VoucherPurpose.label(purpose), type = "EXPENSE", isSystem = false, isActive = true).also { database.financeDao().upsertAccounts(listOf(it)) }

        post(expenseAccount, amountMinor, "EXPENSE", voucherId, description)

    }

    counterAccountId?.let {

        val counter = checkNotNull(database.financeDao().findAccount(it)) { "الحساب المقابل غير موجود".tr() }

        // The counter account gets the opposite of the main posting, so a transfer of 500 posts
        // -500 and +500.
        post(counter, -signedAmount, type, voucherId, description)

    }

    openShift?.let { shift ->

        val counter = counterAccountId?.let { database.financeDao().findAccount(it) }

        val lines = listOfNotNull(account to signedAmount, counter?.let{it to -signedAmount})

        // Only lines on the shift's own account count as cash, and card and bank go by account
        // type. Example: a transfer of 300 from the shift's account to a BANK account gives cash
        // -300 and bank +300, so the cash adjustment falls by 300 and the transfer adjustment
        // rises by 300.
        val cash = lines.filter{it.first.id == shift.accountId}.sumOf{it.second}

        val card = lines.filter{it.first.type == "CARD"}.sumOf{it.second}

        val bank = lines.filter{it.first.type == "BANK"}.sumOf{it.second}

        // Cash movement not counted as a receipt, payment or expense goes to the cash adjustment.
        database.shiftDao().update(shift.copy(
            receiptsMinor = shift.receiptsMinor + if (type == "RECEIPT" && cash > 0) cash else 0L,
            paymentsMinor = shift.paymentsMinor + if (type == "PAYMENT" && cash < 0) -cash else 0L,
            expensesMinor = shift.expensesMinor + if (type == "EXPENSE" && cash < 0) -cash else 0L,
            cashAdjustmentMinor = shift.cashAdjustmentMinor + if ((type == "RECEIPT" && cash > 0) || (type in setOf("PAYMENT","EXPENSE") && cash < 0)) 0L else cash,
            cardAdjustmentMinor = shift.cardAdjustmentMinor + card,
            transferAdjustmentMinor = shift.transferAdjustmentMinor + bank
        ))

    }

    // The audit entry is reached only after the voucher, postings and shift update succeed.
    audit("CREATE", "VOUCHER", voucherId, userId, tr("إنشاء سند {0}", voucher.number))

    return voucher

}
