/*
 * Gathers the point-of-sale data layer behind one object: it exposes Room observation flows,
 * lazily builds reporting readers and services over the same database, and seeds default records.
 * Services that post financial changes receive settle() as a callback. seedDefaults runs inside
 * one Room transaction, so the missing defaults are committed together or not at all.
 */

package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.domain.InvoiceCalculator
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.VoucherPurpose
import sa.zalmetra.pos.domain.expectedCash
import sa.zalmetra.pos.followup.WorkspaceLedger
import sa.zalmetra.pos.reporting.ClosingReportFormatter
import sa.zalmetra.pos.reporting.FinancialOverviewReader
import sa.zalmetra.pos.reporting.TaxReconciliationReader
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.PasswordDigest
import sa.zalmetra.pos.security.PasswordHasher
import sa.zalmetra.pos.security.SavedSession
import sa.zalmetra.shared.tr

class OperationsRepository(
    private val database: AppDatabase,
    private val settlementGuard: (suspend () -> Unit)? = null,
    private val telegramAllowed: suspend () -> Boolean = { true },
    private val writeGuard: suspend () -> Unit = {},
) {
    val financialOverview by lazy { FinancialOverviewReader(database) }
    internal val taxReconciliation by lazy { TaxReconciliationReader(database) }
    // Built on first access; the service gets this repository and a settle callback, so its writes
    // pass through the same guard.
    val purchaseReturns by lazy { PurchaseReturnService(database, this, { settle() }) }
    val purchaseReturnRows = database.purchaseReturns().observe()
    val shiftVariances by lazy { ShiftVarianceService(database, { settle() }) }
    val ordinaryCredit by lazy { OrdinaryCreditService(database, this, { settle() }) }
    val customers = database.partnerDao().observeCustomers()
    val archivedCustomers = database.partnerDao().observeArchivedCustomers()
    val suppliers = database.partnerDao().observeSuppliers()
    val purchases = database.purchaseDao().observePurchases()
    val accounts = database.financeDao().observeAccounts()
    val vouchers = database.financeDao().observeVouchers()
    val shifts = database.shiftDao().observeShifts()
    val users = database.securityDao().observeUsers()
    val closingReportConfig = database.settingsDao().observeClosingReportConfig()

    // Uses the settlement guard when one was supplied and the write guard otherwise; with neither
    // supplied, the default write guard does nothing.
    private suspend fun settle() {
        (settlementGuard ?: writeGuard)()
    }

    suspend fun seedDefaults() {
        database.withTransaction {
            database.partnerDao().apply {
                // Checked by the fixed id, so calling seedDefaults again never adds a second cash
                // customer.
                if (findCustomer("cash-customer") == null) {
                    // First system number not yet taken: SYS-CASH, SYS-CASH-1, SYS-CASH-2, ...
                    var number = "SYS-CASH"
                    var suffix = 0
                    // For example, if SYS-CASH and SYS-CASH-1 are taken, the loop runs twice and
                    // settles on SYS-CASH-2.
                    while (customerNumberCount(number) > 0) {
                        suffix++
                        number = "SYS-CASH-$suffix"
                    }
                    upsertCustomer(
                        CustomerEntity(
                            "cash-customer",
                            number,
                            tr("عميل نقدي")
                        )
                    )
                }
                if (findSupplier("cash-supplier") == null) {
                    // Supplier numbers are checked only against suppliers, so the cash supplier
                    // may get the same number as the cash customer.
                    var number = "SYS-CASH"
                    var suffix = 0
                    while (supplierNumberCount(number) > 0) {
                        suffix++
                        number = "SYS-CASH-$suffix"
                    }
                    upsertSupplier(
                        SupplierEntity(
                            "cash-supplier",
                            number,
                            tr("مورد نقدي")
                        )
                    )
                }
            }
            database.settingsDao().apply {
                // A config is created with the entity's default values only when none is stored
                // yet.
                if (getClosingReportConfig() == null) upsertClosingReportConfig(ClosingReportConfigEntity())
            }
            database.financeDao().apply {
                // Seeds only an empty account table; if any account already exists, none of these
                // five are added, even ones that are missing.
                if (accountCount() == 0) {
                    upsertAccounts(
                        listOf(
                            account("1001", tr("الصندوق الرئيسي"), "CASH", true),
                            account("1002", tr("حساب الشبكة"), "CARD", true),
                            account("1003", tr("التحويلات البنكية"), "BANK", true),
                            account("4001", tr("إيرادات المبيعات"), "INCOME", false),
                            account("5001", tr("المصروفات العامة"), "EXPENSE", true),
                        )
                    )
                }
            }
        }
    }

    /*
     * Handles sign-in, saved-session restore, first-run admin setup and closing-report settings
     * against the Room database. Each write runs in a withTransaction block and calls audit inside it,
     * so the change and its audit entry are committed or rolled back together. In the config update,
     * writeGuard runs before any validation or write, so if it throws, nothing is stored. Lookups
     * return a user only when that user is active and the password or proof matches.
     */
    // An unknown identity and a wrong password both return null. The identity is trimmed before
    // lookup but the password is not, and an inactive user skips hash verification.
    suspend fun authenticate(identity: String, password: CharArray): UserEntity? {
        val user = database.securityDao().findByIdentity(identity.trim()) ?: return null
        val ok = user.isActive && PasswordHasher.verify(
            password,
            PasswordDigest(user.passwordHash, user.passwordSalt)
        )
        return if (ok) user else null
    }

    suspend fun updateClosingReportConfig(config: ClosingReportConfigEntity, userId: String) {
        database.withTransaction {
            writeGuard()
            // Query settings are checked even when the report itself is disabled; for example,
            // token "123:abc" with chat "-100" passes.
            if (config.telegramQueriesEnabled) {
                val token = config.telegramBotToken.trim()
                val chat = config.telegramChatId.trim()
                require(
                    token.matches(Regex("[0-9]+:[A-Za-z0-9_-]+")) &&
                        chat.matches(Regex("-?[0-9]+"))
                ) {
                    tr("أدخل رمز البوت ومعرف المحادثة الرقمي للاستعلامات")
                }
            }
            // Only non-blank values are required here, so format is checked only when queries are
            // enabled.
            require(
                !config.isEnabled ||
                    config.channel != "TELEGRAM" ||
                    (config.telegramBotToken.isNotBlank() && config.telegramChatId.isNotBlank())
            ) { tr("أدخل رمز البوت ومعرف المحادثة") }
            // The only email check is the presence of '@'.
            require(
                !config.isEnabled ||
                    config.channel != "EMAIL" ||
                    '@' in config.emailAddress
            ) { tr("أدخل بريدًا صحيحًا") }
            // The closing report configuration is stored as a single row.
            database.settingsDao().upsertClosingReportConfig(
                config.copy(id = "default")
            )
            audit(
                "UPDATE",
                "CLOSING_REPORT_CONFIG",
                "default",
                userId,
                tr("تعديل إرسال تقرير الإقفال")
            )
        }
    }

    // Returns null for an unknown id, an inactive user or a mismatched proof.
    suspend fun restoreSession(id: String, proof: String): UserEntity? {
        return database.securityDao().findUserById(id)?.takeIf { user ->
            user.isActive && SavedSession.proof(user) == proof
        }
    }

    suspend fun createInitialAdmin(pin: CharArray): UserEntity = database.withTransaction {
        // The count check runs inside the transaction, so a second setup fails with
        // IllegalStateException once any user exists.
        check(database.securityDao().userCount() == 0) {
            tr("تم إعداد المدير بالفعل")
        }
        // The PIN must be 4 to 12 decimal digits.
        require(pin.size in 4..12 && pin.all { it in '0'..'9' }) {
            tr("اختر رقمًا سريًا من 4 إلى 12 رقمًا")
        }
        val digest = PasswordHasher.hash(pin)
        val admin = UserEntity(
            id = "local-admin",
            username = "admin",
            displayName = tr("مدير النظام"),
            passwordHash = digest.hash,
            passwordSalt = digest.salt,
            role = "ADMIN",
            permissionsCsv = "*"
        )
        // The fixed id means a later upsert of the same entity replaces this row.
        database.securityDao().upsertUser(admin)
        audit("INITIAL_SETUP", "USER", admin.id, admin.id, tr("إنشاء مدير النظام لأول تشغيل"))
        admin
    }

    /*
     * Creates user accounts in the local database, either as a self-registration that always yields a
     * cashier or as an administrative action with an explicit role, permission set and acting user.
     * Both paths run the write guard, validate input, reject an existing account, hash the secret with
     * its salt and upsert the entity.
     */
    /**
     * Bad input throws IllegalArgumentException from require, and an existing account throws
     * IllegalStateException from check; both happen after the write guard but before anything is
     * stored.
     */
    suspend fun register(email: String, password: CharArray, displayName: String): UserEntity {
        writeGuard()
        require('@' in email) { tr("البريد الإلكتروني غير صحيح") }
        require(displayName.isNotBlank()) { tr("الاسم مطلوب") }
        val dao = database.securityDao()
        check(dao.findByIdentity(email.trim()) == null) { tr("الحساب موجود مسبقًا") }
        val pinHash = PasswordHasher.hash(password)
        val userEntity = UserEntity(
            id = UUID.randomUUID().toString(),
            email = email.trim().lowercase(),
            // Local part of the e-mail plus the last four digits of the current time.
            username = email.substringBefore('@').lowercase() + "-" + System.currentTimeMillis().toString().takeLast(4),
            displayName = displayName.trim(),
            passwordHash = pinHash.hash,
            passwordSalt = pinHash.salt,
            role = "CASHIER",
            permissionsCsv = AccessControl.serialize(AccessControl.permissionsForRole("CASHIER"))
        )
        dao.upsertUser(userEntity)
        return userEntity
    }

    suspend fun createUser(
        username: String,
        displayName: String,
        password: CharArray,
        role: String,
        permissions: Set<AppPermission>,
        actorUserId: String
    ): UserEntity {
        writeGuard()
        require(username.trim().length >= 3) { tr("اسم المستخدم قصير") }
        require(displayName.isNotBlank()) { tr("اسم الموظف مطلوب") }
        // "1234" and "000000" pass this check, while "123", "12a4" and an empty array fail it.
        require(password.size >= 4 && password.all { it in '0'..'9' }) { tr("الرقم السري يجب أن يكون 4 أرقام على الأقل") }
        val dao = database.securityDao()
        check(dao.findUser(username.trim()) == null) { tr("اسم المستخدم مستخدم مسبقًا") }
        val pinHash = PasswordHasher.hash(password)
        val newUser = UserEntity(
            id = UUID.randomUUID().toString(),
            username = username.trim().lowercase(),
            displayName = displayName.trim(),
            passwordHash = pinHash.hash,
            passwordSalt = pinHash.salt,
            role = role,
            permissionsCsv = AccessControl.serialize(permissions)
        )
        dao.upsertUser(newUser)
        // This runs only after the upsert succeeds and is credited to actorUserId rather than the
        // new user; register records no such entry.
        audit("CREATE", "USER", newUser.id, actorUserId, tr("إنشاء مستخدم {0}", newUser.username))
        return newUser
    }

    /*
     * Applies administrative changes to users and customers through DAOs from AppDatabase, running the
     * injected writeGuard before each change. User updates load the stored user, upsert a copy with
     * only the changed fields, then call audit with the acting user. Customer creation builds a
     * sequential code from the current customer count.
     */
    suspend fun updateUserAccess(
        userId: String,
        role: String,
        permissions: Set<AppPermission>,
        isActive: Boolean,
        actorUserId: String,
    ) {
        // Actors cannot deactivate themselves or drop USERS from their own permissions; only the
        // deactivation check fails before writeGuard runs.
        if (userId == actorUserId && !isActive) error(tr("لا يمكنك تعطيل حسابك الحالي"))
        writeGuard()
        if (userId == actorUserId && AppPermission.USERS !in permissions) {
            error(tr("لا يمكنك إزالة صلاحية إدارة المستخدمين من حسابك الحالي"))
        }
        val dao = database.securityDao()
        val user = dao.findUserById(userId) ?: error(tr("المستخدم غير موجود"))

        dao.upsertUser(
            user.copy(
                role = role,
                permissionsCsv = AccessControl.serialize(permissions),
                isActive = isActive,
            ),
        )
        audit("UPDATE_ACCESS", "USER", userId, actorUserId, tr("تعديل صلاحيات {0}", user.username))
    }

    suspend fun resetUserPassword(userId: String, newPassword: CharArray, actorUserId: String) {
        writeGuard()
        // For example, "0123" passes, while "123" or "12a4" throw IllegalArgumentException.
        require(newPassword.size >= 4 && newPassword.all { it in '0'..'9' }) {
            tr("الرقم السري يجب أن يكون 4 أرقام على الأقل")
        }
        val dao = database.securityDao()
        val user = dao.findUserById(userId) ?: error(tr("المستخدم غير موجود"))
        val credentials = PasswordHasher.hash(newPassword)

        dao.upsertUser(
            user.copy(
                passwordHash = credentials.hash,
                passwordSalt = credentials.salt,
            ),
        )
        audit("RESET_PASSWORD", "USER", userId, actorUserId, tr("إعادة تعيين كلمة مرور {0}", user.username))
    }

    suspend fun addCustomer(name: String, mobile: String?): CustomerEntity {
        writeGuard()
        require(name.isNotBlank())
        val dao = database.partnerDao()
        // With 41 customers, next is 42 and the code becomes "C-0042"; past 9999 the code simply
        // grows longer, since padStart never truncates.
        val next = dao.customerCount() + 1
        val customer = CustomerEntity(UUID.randomUUID().toString(), "C-${next.toString().padStart(4, '0')}", name.trim(), mobile?.trim())
        dao.upsertCustomer(customer)

        return customer
    }

    // Supplier and customer write operations.
    suspend fun addSupplier(name: String, mobile: String?, taxNumber: String?) {
        writeGuard()
        require(name.isNotBlank())
        val clean = checkedVat(taxNumber)
        val dao = database.partnerDao()
        val next = dao.supplierCount() + 1
        dao.upsertSupplier(SupplierEntity(UUID.randomUUID().toString(), "S-${next.toString().padStart(4, '0')}", name.trim(), mobile?.trim(), clean))
    }

    suspend fun setSupplierTaxNumber(id: String, taxNumber: String, userId: String) {
        database.withTransaction {
            writeGuard()
            require(id != "cash-supplier") { tr("المورد النقدي جهة افتراضية ثابتة للنظام") }
            val actor = database.securityDao().findUserById(userId)
            require(actor != null && actor.isActive && AccessControl.has(actor, AppPermission.PARTNERS)) { tr("لا تملك صلاحية إدارة الموردين") }
            val supplier = requireNotNull(database.partnerDao().findSupplier(id)) { tr("المورد غير موجود") }
            database.partnerDao().upsertSupplier(supplier.copy(taxNumber = checkedVat(taxNumber)))
            audit("UPDATE", "SUPPLIER", id, userId, tr("تحديث الرقم الضريبي للمورد"))
        }
    }

    // Keeps only the digits; an empty result means no tax number.
    private fun checkedVat(value: String?): String? {
        val clean = value.orEmpty().filter { it.isDigit() }
        if (clean.isEmpty()) return null
        val saudiVat = Regex("^3[0-9]{13}3$")
        require(saudiVat.matches(clean)) { tr("الرقم الضريبي 15 رقمًا يبدأ وينتهي بـ3") }
        return clean
    }

    suspend fun editCustomer(id: String, name: String, mobile: String?, archive: Boolean, userId: String) {
        database.withTransaction {
            writeGuard()
            require(id != "cash-customer") { tr("العميل النقدي جهة افتراضية ثابتة للنظام") }
            val actor = database.securityDao().findUserById(userId)
            require(actor != null && actor.isActive && AccessControl.has(actor, AppPermission.PARTNERS)) { tr("لا تملك صلاحية إدارة العملاء") }
            require(name.isNotBlank()) { tr("اسم العميل مطلوب") }
            val customer = requireNotNull(database.partnerDao().findCustomer(id))
            require(!archive || customer.currentBalanceMinor == 0L) { tr("سوّ رصيد العميل قبل أرشفته") }
            database.partnerDao().upsertCustomer(customer.copy(name = name.trim(), mobile = mobile?.trim(), isActive = !archive))
            audit(if (archive) "ARCHIVE" else "UPDATE", "CUSTOMER", id, userId, tr("تحديث بيانات العميل"))
        }
    }

    /*
     * Records a supplier purchase inside one Room transaction, so every write below commits together
     * or not at all. createPurchase checks the user's permission and the payment account, then prices
     * each draft line through InvoiceCalculator. It writes the invoice header, its lines, product
     * stock and costs, the supplier balance, the money movement through post and the open shift's
     * totals. It finishes with an audit entry. writeGuard runs after the permission check and before
     * any write.
     */
    /**
     * Creates a purchase invoice: checks the user and supplier, costs the lines, records the
     * invoice, stock, supplier balance, payment and the audit entry.
     */
    suspend fun createPurchase(
        supplierId: String,
        draftLines: List<PurchaseDraftLine>,
        paidMinor: Long,
        userId: String,
        paymentAccountId: String?,
        pricesIncludeTax: Boolean,
        /** رقم/مرجع فاتورة المورد — اختياري. */
        supplierInvoiceNumber: String? = null,
        /** تاريخ فاتورة المورد. */
        supplierDocumentDate: String? = null,
        /** عند `true` لا تُربط الفاتورة ولا الدفعة بوردية المستخدم المفتوحة. */
        forBranchOffice: Boolean = false
    ) = database.withTransaction {
        // The permission check comes first, so a missing, inactive or unauthorised user fails
        // before writeGuard or any other lookup runs.
        val user = database.securityDao().findUserById(userId)
        if (user == null || !user.isActive || !AccessControl.has(user, AppPermission.PURCHASES)) {
            throw IllegalArgumentException(tr("لا تملك صلاحية إدارة المشتريات"))
        }
        writeGuard()
        val cleanDocumentDate = SupplierDocumentDates.normalize(supplierDocumentDate)
        // With nothing paid, paymentAccount stays null and no account is required. Otherwise a
        // null id falls back to the first CASH account, and a missing, inactive or non-financial
        // account throws.
        val paymentAccount = if (paidMinor <= 0) null else when {
            paymentAccountId == null -> database.financeDao().firstByType("CASH")
            else -> database.financeDao().findAccount(paymentAccountId)
        }?.takeIf { it.isActive && it.isFinancial() }
            ?: throw IllegalArgumentException(tr("اختر حسابًا ماليًا للدفع"))
        val supplier = database.partnerDao().findSupplier(supplierId)
            ?: throw IllegalStateException(tr("المورد غير موجود"))
        require(draftLines.isNotEmpty()) { tr("أضف صنفًا واحدًا على الأقل") }
        // Each product may appear only once, because the stock loop below updates every product
        // from the copy loaded here, before any line is applied.
        require(draftLines.map { it.productId }.distinct().size == draftLines.size) { tr("يوجد صنف مكرر") }
        // The reference is trimmed and cut to 60 characters, and a blank value becomes null.
        val cleanSupplierInvoice = supplierInvoiceNumber?.trim()?.take(60)?.takeIf { it.isNotEmpty() }
        val vatRegistered = supplier.isVatRegistered()
        // Prices are treated as tax-inclusive only for a VAT-registered supplier. For any other
        // supplier, or for a non-taxable product, the line rate is 0.
        val includeTax = vatRegistered && pricesIncludeTax
        // Each line must have a positive quantity and a non-negative unit cost. Money.Zero is
        // passed as the line discount.
        val calculated = draftLines.map { line ->
            require(line.quantityMilli > 0 && line.unitCostMinor >= 0) { tr("بيانات أحد الأصناف غير صحيحة") }
            val product = database.catalogDao().findProduct(line.productId)
                ?: throw IllegalStateException(tr("الصنف غير موجود"))
            val rate = if (vatRegistered && product.isTaxable) product.taxRateBasisPoints else 0
            Triple(
                line, product, InvoiceCalculator.calculateLine(
                    line.quantityMilli, Money(line.unitCostMinor), Money.Zero,
                    rate, includeTax
                )
            )
        }
        // The subtotal is built from total minus tax on every line, so subtotal plus tax always
        // equals total exactly.
        val subtotal = calculated.sumOf { (_, _, c) -> c.total.minor - c.tax.minor }
        val tax = calculated.sumOf { (_, _, c) -> c.tax.minor }
        val total = calculated.sumOf { (_, _, c) -> c.total.minor }
        // Paid must lie between 0 and total, which keeps dueMinor and the supplier balance
        // increase from going negative.
        require(paidMinor in 0..total) { tr("المبلغ المدفوع غير صحيح") }
        // The walk-in cash supplier cannot carry debt.
        require(supplier.id != "cash-supplier" || paidMinor == total) {
            tr("المورد النقدي لا يقبل آجلًا؛ اختر موردًا مسجلًا أو سدّد كامل المبلغ")
        }
        val invoiceId = UUID.randomUUID().toString()
        var number = "P-${ProgramsRepository(database).nextNumber("PURCHASE_INVOICES")}"
        // Take the next number until one is free.
        while (database.purchaseDao().numberCount(number) > 0) {
            number = "P-${ProgramsRepository(database).nextNumber("PURCHASE_INVOICES")}"
        }
        // branchAccountId is null when nothing was paid. shiftId links to the user's open shift
        // unless forBranchOffice is set.
        database.purchaseDao().insertInvoice(
            PurchaseInvoiceEntity(
                id = invoiceId, invoiceNumber = number,
                supplierInvoiceNumber = cleanSupplierInvoice,
                paymentAccountId = paymentAccount?.id,
                supplierId = supplierId, invoiceDateUtc = System.currentTimeMillis(),
                subtotalMinor = subtotal, discountTotalMinor = 0, taxTotalMinor = tax,
                grandTotalMinor = total, paidTotalMinor = paidMinor, dueTotalMinor = total - paidMinor,
                createdByUserId = userId,
                shiftId = if (forBranchOffice) null else database.shiftDao().findOpenShift(userId)?.id,
                supplierName = supplier.name,
                supplierTaxNumber = supplier.taxNumber?.trim().orEmpty(),
                supplierDocumentDate = cleanDocumentDate
            )
        )
        // The stored rate repeats the rule used for calculation, so each line's rate matches its
        // taxMinor.
        database.purchaseDao().insertLines(calculated.map { (line, product, calc) ->
            PurchaseInvoiceLineEntity(
                id = UUID.randomUUID().toString(),
                invoiceId = invoiceId,
                productId = product.id,
                productName = product.nameAr,
                quantityMilli = line.quantityMilli,
                unitPriceMinor = line.unitCostMinor,
                taxRateBasisPoints = if (vatRegistered && product.isTaxable) product.taxRateBasisPoints else 0,
                taxMinor = calc.tax.minor,
                lineTotalMinor = calc.total.minor
            )
        })
        // The unit cost is the net line amount scaled by 1000 over quantityMilli. For example, a
        // pool of 1500 with quantityMilli 2000 gives 1500×1000/2000 = 750.
        calculated.forEach { (line, product, calc) ->
            val pool = calc.total.minor - calc.tax.minor
            val cost = BigDecimal.valueOf(pool).multiply(BigDecimal.valueOf(1000))
                .divide(BigDecimal.valueOf(line.quantityMilli), 0, RoundingMode.HALF_UP).longValueExact()
            val quantityAfter = product.currentQuantityMilli + line.quantityMilli
            // This is a weighted average of the product's existing costMinor and the new cost. For
            // example, 600 at quantity 1000 plus 750 at quantity 2000 gives 2,100,000/3000 = 700.
            // With no prior stock, the new cost becomes the average.
            val average = if (product.currentQuantityMilli > 0 && quantityAfter > 0) {
                BigDecimal.valueOf(product.costMinor).multiply(BigDecimal.valueOf(product.currentQuantityMilli))
                    .add(BigDecimal.valueOf(cost).multiply(BigDecimal.valueOf(line.quantityMilli)))
                    .divide(BigDecimal.valueOf(quantityAfter), 0, RoundingMode.HALF_UP).longValueExact()
            } else cost
            // The ledger receives the new unit cost and quantity before the product row itself is
            // saved.
            WorkspaceLedger.incomingCost(database, product.id, line.quantityMilli, cost)
            database.catalogDao().updateProduct(
                product.copy(
                    costMinor = average,
                    currentQuantityMilli = quantityAfter, updatedAtUtc = System.currentTimeMillis()
                )
            )
        }
        // Only the unpaid remainder is added to the supplier's balance. A fully paid invoice
        // leaves the supplier row untouched.
        if (total - paidMinor > 0) {
            database.partnerDao().upsertSupplier(
                supplier.copy(
                    currentBalanceMinor = supplier.currentBalanceMinor + total - paidMinor
                )
            )
        }
        if (paidMinor > 0) {
            // The account lookup above makes this non-null whenever paidMinor is positive.
            requireNotNull(paymentAccount)
            post(
                paymentAccount, -paidMinor, "PURCHASE_PAYMENT", invoiceId,
                tr("دفع مشتريات {0}", number)
            )
            val openShift = if (forBranchOffice) null else database.shiftDao().findOpenShift(userId)
            // Paying from the shift's own account raises its cash purchases. CARD and BANK
            // payments lower the card and transfer adjustments respectively.
            if (openShift != null) {
                database.shiftDao().update(
                    openShift.copy(
                        cashPurchasesMinor = openShift.cashPurchasesMinor +
                            if (paymentAccount.id == openShift.accountId) paidMinor else 0L,
                        cardAdjustmentMinor = openShift.cardAdjustmentMinor -
                            if (paymentAccount.type == "CARD") paidMinor else 0L,
                        transferAdjustmentMinor = openShift.transferAdjustmentMinor -
                            if (paymentAccount.type == "BANK") paidMinor else 0L
                    )
                )
            }
        }
        // The audit entry is written last, inside the same transaction, so it exists only if every
        // earlier write succeeded.
        audit("CREATE", "PURCHASE", invoiceId, userId, tr("فاتورة مشتريات {0}", number))
    }

    /*
     * Opens a cash shift in one Room transaction: it checks the user's permission and that they have
     * no open shift, uses the first CASH account, takes the next number from the SHIFT sequence,
     * inserts the shift and logs an audit entry.
     */
    /**
     * A failed require, check or error throws and rolls back the transaction, so the sequence
     * update and insert never persist alone.
     */
    suspend fun openShift(userId: String, openingCashMinor: Long): CashShiftEntity = database.withTransaction {
        val user = database.securityDao().findUserById(userId)
        require(user != null && user.isActive && AccessControl.has(user, AppPermission.SHIFTS)) { tr("ليس لديك صلاحية إدارة المناوبات") }
        settle()
        require(openingCashMinor >= 0)
        check(database.shiftDao().findOpenShift(userId) == null) { tr("توجد مناوبة مفتوحة بالفعل") }
        val cashAccount = database.financeDao().firstByType("CASH") ?: error(tr("لا يوجد حساب صندوق"))
        // Numbering starts at 1 when no SHIFT sequence exists; a last number of 41 gives SH-42.
        val next = (database.programsDao().lastNumber("SHIFT") ?: 0L) + 1L
        database.programsDao().saveSequence(NumberSequenceEntity("SHIFT", next))
        // Expected cash starts equal to the opening amount.
        val shift = CashShiftEntity(id = UUID.randomUUID().toString(), number = "SH-$next", userId = userId, accountId = cashAccount.id, openedAtUtc = System.currentTimeMillis(), openingCashMinor = openingCashMinor, expectedCashMinor = openingCashMinor)
        database.shiftDao().insert(shift)
        audit("SHIFT_OPEN", "SHIFT", shift.id, userId, tr("فتح مناوبة {0}", shift.number))
        shift
    }

    /*
     * Closes a user's open cash shift inside one Room transaction. It checks the user's shift
     * permission, calls settle(), records expected versus counted cash and saves a JSON snapshot of
     * account balances. When closing reports are configured, it also queues a formatted report for
     * later delivery and then writes an audit entry. Because all of this runs in withTransaction, any
     * failed check or DAO error rolls back the shift update, the queued report and the audit row
     * together.
     */
    /**
     * Returns the updated shift. The user must exist, be active and hold SHIFTS, otherwise require
     * throws before anything is written.
     */
    suspend fun closeShift(
        userId: String,
        actualCashMinor: Long,
        notes: String?,
        actualCardMinor: Long = 0L,
        actualTransferMinor: Long = 0L
    ): CashShiftEntity = database.withTransaction {
        val user = database.securityDao().findUserById(userId)
        require(user != null && user.isActive && AccessControl.has(user, AppPermission.SHIFTS)) {
            tr("ليس لديك صلاحية إدارة المناوبات")
        }
        settle()
        val shift = checkNotNull(database.shiftDao().findOpenShift(userId)) { tr("لا توجد مناوبة مفتوحة") }
        require(actualCashMinor >= 0 && actualCardMinor >= 0 && actualTransferMinor >= 0) { tr("المبالغ الفعلية لا تقبل السالب") }
        // Only cash is reconciled: difference is counted minus expected, so expected 50000 and
        // counted 48500 gives -1500, while card and transfer amounts are stored as entered.
        val expectedCash = shift.expectedCash
        val closedAt = System.currentTimeMillis()
        val difference = actualCashMinor - expectedCash
        val snapshot = JSONArray()
        // first() takes the current emission of the accounts flow, so the snapshot holds balances
        // as they stand after settle().
        val accounts = database.financeDao().observeAccounts().first()
            .filter { it.type in setOf("CASH", "CARD", "BANK") }
        accounts.forEach {
            snapshot.put(JSONObject().put("id", it.id).put("name", it.name).put("balance", it.balanceMinor))
        }
        val summaryJson = snapshot.toString()
        val closedShift = shift.copy(
            closedAtUtc = closedAt,
            actualCardMinor = actualCardMinor,
            actualTransferMinor = actualTransferMinor,
            expectedCashMinor = expectedCash,
            actualCashMinor = actualCashMinor,
            differenceMinor = difference,
            notes = notes,
            balancesSnapshotJson = summaryJson,
            status = "CLOSED"
        )
        database.shiftDao().update(closedShift)
        // إذا كانت الخدمة مُفعّلة، يُولَّد تقرير الإغلاق ويُحفظ للإرسال الأوفلاين.
        val config = database.settingsDao().getClosingReportConfig()
        // A TELEGRAM channel also needs telegramAllowed(); other channels never call it.
        if (config != null && config.isEnabled && (config.channel != "TELEGRAM" || telegramAllowed())) {
            // closedAtUtc was set just above, so requireNotNull cannot fail here, and the query
            // window spans exactly the shift's open-to-close time.
            val invoices = database.salesDao().getInvoicesBetween(closedShift.openedAtUtc, requireNotNull(closedShift.closedAtUtc))
            val vouchers = database.financeDao().getVouchersBetween(closedShift.openedAtUtc, requireNotNull(closedShift.closedAtUtc))
            val cashierName = database.securityDao().findUserById(userId)?.displayName.orEmpty()
            val accountNames = database.financeDao().observeAccounts().first().associate { it.id to it.name }
            val message = ClosingReportFormatter.format(closedShift, cashierName, invoices, vouchers, accountNames, true)
            val destination = if (config.channel == "TELEGRAM") config.telegramChatId else config.emailAddress
            database.reportDeliveryDao().save(
                ReportDeliveryEntity(
                    id = UUID.randomUUID().toString(),
                    shiftId = closedShift.id,
                    channel = config.channel,
                    destination = destination.trim(),
                    message = message
                )
            )
        }
        // copy() keeps id and number, so shift and closedShift give the same values here.
        audit("SHIFT_CLOSE", "SHIFT", shift.id, userId, tr("إغلاق مناوبة {0}", shift.number))
        closedShift
    }

    /*
     * Records receipt and payment vouchers and keeps account balances, ledger entries, supplier
     * balances, open shift totals and the audit log in step. Every entry point funnels into
     * createVoucherRecord, which does all of its writes inside one Room transaction, so a failed check
     * or lookup rolls back everything written before it. post applies a signed amount to one account
     * snapshot and records the balances before and after. The internal variants add a branch flag,
     * customer-credit checks on the open shift, or a supplier settlement for purchase returns.
     */
    /**
     * Plain voucher with no customer, supplier or settlement, and the created entity is not
     * returned.
     */
    suspend fun createVoucher(
        type: String,
        accountId: String,
        counterAccountId: String?,
        amountMinor: Long,
        description: String,
        userId: String,
        purpose: String = "GENERAL"
    ) {
        createVoucherRecord(type, accountId, counterAccountId, amountMinor, description, userId, purpose, null)
    }

    /*
     * Records a finance voucher: it runs the write guard, checks the user's permissions, validates the
     * fields and accounts, then inserts the voucher and posts its ledger lines. A receipt posts a
     * positive amount to the chosen account, and every other type posts a negative one. An expense
     * also posts the amount to an expense account, and a transfer posts the opposite amount to the
     * counter account. When the voucher has an open shift, the shift's totals are updated, and the
     * audit entry is written last.
     */
    private suspend fun createVoucherRecord(
        type: String,
        accountId: String,
        counterAccountId: String?,
        amountMinor: Long,
        description: String,
        userId: String,
        purpose: String,
        customerId: String?,
        settlement: Boolean = false,
        supplierId: String? = null,
        externalReference: String? = null,
        forBranchOffice: Boolean = false
    ): VoucherEntity {
        // Every insert and update below, the audit row included, commits together or not at all.
        return database.withTransaction {
            // Runs settle() when settlement is set and writeGuard() otherwise, before any lookup or write.
            if (settlement) settle() else writeGuard()
            val actor = database.securityDao().findUserById(userId)
            // The user must exist, be active, and hold both FINANCE and the permission voucherPermission
            // gives for this type, otherwise check throws.
            check(
                actor?.isActive == true &&
                    AccessControl.has(actor, AppPermission.FINANCE) &&
                    AccessControl.has(actor, AccessControl.voucherPermission(type))
            ) { tr("ليس لديك صلاحية تنفيذ هذه العملية") }
            require(purpose in VoucherPurpose.allowed(type))
            require(amountMinor > 0) { tr("أدخل مبلغًا أكبر من صفر") }
            require(type in setOf("RECEIPT", "PAYMENT", "EXPENSE", "TRANSFER")) { tr("نوع السند غير صحيح") }
            require(description.isNotBlank()) { tr("بيان السند مطلوب") }
            // With the next two checks, a counter account is present exactly when the type is TRANSFER,
            // and it must differ from accountId.
            require(counterAccountId == null || counterAccountId != accountId) { tr("حسابا التحويل يجب أن يكونا مختلفين") }
            require(type != "TRANSFER" || counterAccountId != null) { tr("اختر الحساب المستلم للتحويل") }
            require(type == "TRANSFER" || counterAccountId == null) { tr("الحساب المقابل مخصص للتحويل فقط") }
            // Branch-office vouchers never get a shift, so the shift update below is skipped for them.
            val openShift = if (forBranchOffice) null else database.shiftDao().findOpenShift(userId)
            val account = checkNotNull(database.financeDao().findAccount(accountId)) { tr("الحساب غير موجود") }
            require(account.isActive && account.isFinancial()) { tr("اختر حسابًا ماليًا: صندوق أو شبكة أو بنك") }
            counterAccountId?.let {
                val counter = checkNotNull(database.financeDao().findAccount(it)) { tr("الحساب المقابل غير موجود") }
                require(counter.isActive && counter.isFinancial()) { tr("اختر حسابًا ماليًا: صندوق أو شبكة أو بنك") }
            }
            // Example: a RECEIPT of 500 posts +500, while a PAYMENT, EXPENSE or TRANSFER of 500 posts
            // -500.
            val signedAmount = if (type == "RECEIPT") amountMinor else -amountMinor
            val voucherId = UUID.randomUUID().toString()
            // Transfers and other vouchers draw numbers from separate sequences.
            val voucherNumber = if (type == "TRANSFER") "T-" + ProgramsRepository(database).nextNumber("TRANSFERS") else "V-" + ProgramsRepository(database).nextNumber("VOUCHERS")
            val voucher = VoucherEntity(voucherId, voucherNumber, type, accountId, counterAccountId, customerId, supplierId, amountMinor, description = description, externalReference = externalReference, purpose = purpose, shiftId = openShift?.id, createdByUserId = userId)
            database.financeDao().insertVoucher(voucher)
            post(account, signedAmount, type, voucherId, description)
            if (type == "EXPENSE") {
                val expenseAccountId = "expense-" + purpose
                // GENERAL takes the first EXPENSE-type account, and other purposes look up
                // expense-<purpose>. If none is found, an account with that id is created and upserted
                // before posting.
                val expenseAccount = (if (purpose != "GENERAL") database.financeDao().findAccount(expenseAccountId) else database.financeDao().firstByType("EXPENSE")) ?: FinancialAccountEntity(id = expenseAccountId, number = "E-$purpose", name = VoucherPurpose.label(purpose), type = "EXPENSE", isSystem = false, isActive = true).also { database.financeDao().upsertAccounts(listOf(it)) }
                post(expenseAccount, amountMinor, "EXPENSE", voucherId, description)
            }
            counterAccountId?.let {
                val counter = checkNotNull(database.financeDao().findAccount(it)) { tr("الحساب المقابل غير موجود") }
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
            voucher
        }
    }

    /**
     * Branch-office voucher with no counter account and no customer.
     */
    internal suspend fun createBranchVoucher(
        type: String, accountId: String, amount: Long, description: String, user: String
    ): VoucherEntity = createVoucherRecord(
        type, accountId, null, amount, description, user, "GENERAL", null, forBranchOffice = true
    )

    // Always rejected.
    internal suspend fun createReceivableVoucher(
        type: String, account: String, amount: Long, description: String, user: String, customer: String
    ): VoucherEntity {
        throw IllegalStateException("Check failed.")
    }

    internal suspend fun createOrdinaryCreditVoucher(
        type: String, account: String, amount: Long, description: String, user: String, customer: String
    ): VoucherEntity {
        require(type in setOf("RECEIPT", "PAYMENT"))
        require(amount > 0L)
        // The open shift is looked up before the transaction, and it gives the only cash account
        // allowed here.
        val shift = requireNotNull(database.shiftDao().findOpenShift(user)) {
            tr("افتح مناوبة قبل تحصيل أو رد الآجل")
        }
        val target = requireNotNull(database.financeDao().findAccount(account))
        // A cash account is accepted only when it is the shift's own account. Card and bank
        // accounts are accepted when active.
        require(
            target.type in setOf("CASH", "CARD", "BANK") && target.isActive &&
                !(target.type == "CASH" && target.id != shift.accountId)
        ) { tr("اختر صندوق المناوبة أو الشبكة أو حسابًا بنكيًا") }
        // Overflow checks before the voucher is recorded.
        Math.addExact(target.balanceMinor, if (type == "RECEIPT") amount else -amount)
        // Math.addExact throws ArithmeticException before any write if the matching shift total
        // would overflow.
        when (target.type) {
            "CASH" -> Math.addExact(if (type == "RECEIPT") shift.receiptsMinor else shift.paymentsMinor, amount)
            "CARD" -> Math.addExact(shift.cardAdjustmentMinor, if (type == "RECEIPT") amount else -amount)
            else -> Math.addExact(shift.transferAdjustmentMinor, if (type == "RECEIPT") amount else -amount)
        }
        // The customer id is stored on the voucher, and supplierId stays null.
        return createVoucherRecord(type, account, null, amount, description, user, "GENERAL", customer,
            settlement = true)
    }

    /**
     * Supplier receipt for a purchase return, tagged "PURCHASE_RETURN:<returnId>" as its external
     * reference.
     */
    internal suspend fun purchaseReturnReceipt(
        account: String, amount: Long, description: String, user: String,
        supplier: String, returnId: String
    ): VoucherEntity = createVoucherRecord("RECEIPT", account, null, amount, description,
        user, "GENERAL", null, true, supplier, "PURCHASE_RETURN:$returnId")

    private suspend fun post(
        account: FinancialAccountEntity,
        signed: Long,
        type: String,
        referenceId: String,
        description: String
    ) {
        // The entry keeps the snapshot balance as "before" and the sum as "after", so its
        // correctness depends on the caller passing a freshly read account.
        val after = account.balanceMinor + signed
        database.financeDao().updateAccount(account.copy(balanceMinor = after))
        database.financeDao().insertEntry(
            AccountEntryEntity(UUID.randomUUID().toString(), account.id, type, signed,
                account.balanceMinor, after, "VOUCHER", referenceId, description)
        )
    }

    /**
     * Writes one audit row with a random id. The caller passes the voucher number as its summary.
     */
    private suspend fun audit(action: String, entityType: String, entityId: String, userId: String, summary: String) {
        database.securityDao().insertAudit(
            AuditLogEntity(UUID.randomUUID().toString(), action, entityType, entityId, userId, summary)
        )
    }

    private fun account(number: String, name: String, type: String, show: Boolean) =
        FinancialAccountEntity(UUID.randomUUID().toString(), number, name, type, 0L, show, true)
}
