package sa.zalmetra.pos.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import sa.zalmetra.pos.fiscal.ClosingArchiveDao
import sa.zalmetra.pos.fiscal.ClosingArchiveSchema
import sa.zalmetra.pos.fiscal.FiscalCorrectionDao
import sa.zalmetra.pos.fiscal.FiscalCorrectionSchema
import sa.zalmetra.pos.fiscal.FiscalDocumentDao
import sa.zalmetra.pos.fiscal.FiscalSchema
import sa.zalmetra.pos.fiscal.FiscalTransmissionDao
import sa.zalmetra.pos.fiscal.FiscalTransmissionSchema
import sa.zalmetra.pos.fiscal.ReceivableAllocationDao
import sa.zalmetra.pos.fiscal.ReceivableAllocationSchema

/**
 * Holds the database version number as a compile-time constant.
 */
const val DATABASE_VERSION = 48

/**
 * Room generates the concrete subclass, so there is no body here: each abstract accessor returns
 * the DAO implementation that Room builds for that interface. Instances are meant to come from
 * create() in the companion, so every instance gets the same migrations and callbacks.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun catalogDao(): CatalogDao
    abstract fun salesDao(): SalesDao
    abstract fun purchaseDao(): PurchaseDao
    abstract fun shiftDao(): ShiftDao
    abstract fun financeDao(): FinanceDao
    abstract fun partnerDao(): PartnerDao
    abstract fun settingsDao(): SettingsDao
    abstract fun printingDao(): PrintingDao
    abstract fun reportDeliveryDao(): ReportDeliveryDao
    abstract fun programsDao(): ProgramsDao
    abstract fun securityDao(): SecurityDao
    abstract fun fiscalDao(): FiscalDao
    abstract fun fiscalTransmission(): FiscalTransmissionDao
    abstract fun fiscalCorrections(): FiscalCorrectionDao
    abstract fun fiscalUnitEnvironments(): FiscalUnitEnvironmentDao
    abstract fun fiscalUnitTransitions(): FiscalUnitTransitionDao
    abstract fun fiscalAlerts(): FiscalAlertDao
    abstract fun receivableAllocations(): ReceivableAllocationDao
    abstract fun ordinaryCredit(): OrdinaryCreditDao
    abstract fun closingArchive(): ClosingArchiveDao
    abstract fun fiscalDocuments(): FiscalDocumentDao
    abstract fun purchaseReturns(): PurchaseReturnDao
    /**
     * The internal modifier limits this accessor to the module, unlike the other DAO accessors.
     */
    internal abstract fun salesReturns(): SalesReturnDao
    abstract fun shiftVariances(): ShiftVarianceDao

    companion object {
        /**
         * Each Migration(from, to) rewrites the schema from one version to the next, and Room
         * chains them when it upgrades. Adding a NOT NULL column to an existing SQLite table needs
         * a non-null DEFAULT, which is why most added columns in this file come with one; rows
         * that already exist take that default.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE printers ADD COLUMN templateId TEXT NOT NULL DEFAULT 'CLASSIC'")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE sales_invoices ADD COLUMN orderType TEXT NOT NULL DEFAULT 'DINE_IN'")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this statement run on a database that already has the table.
                database.execSQL("CREATE TABLE IF NOT EXISTS tax_config (id TEXT NOT NULL, isEnabled INTEGER NOT NULL, rateBasisPoints INTEGER NOT NULL, PRIMARY KEY(id))")
                // INSERT OR IGNORE seeds the single 'default' row but leaves an existing row with
                // that id as it is, so settings already saved are not overwritten.
                database.execSQL("INSERT OR IGNORE INTO tax_config (id, isEnabled, rateBasisPoints) VALUES ('default', 1, 1500)")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing customers and invoices start at zero for the new loyalty amounts; the
                // loyalty_config row is then seeded the same way as tax_config.
                database.execSQL("ALTER TABLE customers ADD COLUMN loyaltyBalanceMinor INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE customers ADD COLUMN lifetimeSpendMinor INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sales_invoices ADD COLUMN loyaltyEarnedMinor INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sales_invoices ADD COLUMN loyaltyRedeemedMinor INTEGER NOT NULL DEFAULT 0")
                database.execSQL("CREATE TABLE IF NOT EXISTS loyalty_config (id TEXT NOT NULL, isEnabled INTEGER NOT NULL, rewardRateBasisPoints INTEGER NOT NULL, PRIMARY KEY(id))")
                database.execSQL("INSERT OR IGNORE INTO loyalty_config (id, isEnabled, rewardRateBasisPoints) VALUES ('default', 1, 100)")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS company_profile (id TEXT NOT NULL, companyName TEXT NOT NULL, branchName TEXT NOT NULL, taxNumber TEXT NOT NULL, phone TEXT NOT NULL, address TEXT NOT NULL, receiptFooter TEXT NOT NULL, PRIMARY KEY(id))")
                // Seeds the profile row only when no 'default' row exists; the remaining text
                // fields start empty.
                database.execSQL("INSERT OR IGNORE INTO company_profile (id, companyName, branchName, taxNumber, phone, address, receiptFooter) VALUES ('default', 'Sample Store', 'الفرع الرئيسي', '', '', '', 'شكرًا لزيارتكم')")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            // The column has no NOT NULL constraint, so existing profiles get NULL here.
            override fun migrate(database: SupportSQLiteDatabase) { database.execSQL("ALTER TABLE company_profile ADD COLUMN logoUri TEXT") }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE tax_config ADD COLUMN pricesIncludeTax INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE products ADD COLUMN priceIncludesTax INTEGER NOT NULL DEFAULT 1")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS closing_report_config (id TEXT NOT NULL, isEnabled INTEGER NOT NULL, channel TEXT NOT NULL, telegramBotToken TEXT NOT NULL, telegramChatId TEXT NOT NULL, emailAddress TEXT NOT NULL, PRIMARY KEY(id))")
                // The delivery config is seeded disabled (isEnabled 0), with empty bot token, chat
                // id and email values.
                database.execSQL("INSERT OR IGNORE INTO closing_report_config (id, isEnabled, channel, telegramBotToken, telegramChatId, emailAddress) VALUES ('default', 0, 'TELEGRAM', '', '', '')")
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Both columns are nullable with no default, so invoices that already exist read
                // as not refunded.
                database.execSQL("ALTER TABLE sales_invoices ADD COLUMN refundedAtUtc INTEGER")
                database.execSQL("ALTER TABLE sales_invoices ADD COLUMN refundedShiftId TEXT")
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE company_profile ADD COLUMN logoWidthPercent INTEGER NOT NULL DEFAULT 60")
            }
        }

        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The three adjustment columns share one definition, so they are added in a loop.
                // The actual card and transfer amounts below stay nullable, so existing shifts
                // keep NULL for them.
                listOf("cashAdjustmentMinor", "cardAdjustmentMinor", "transferAdjustmentMinor").forEach { column ->
                    db.execSQL("ALTER TABLE cash_shifts ADD COLUMN $column INTEGER NOT NULL DEFAULT 0")
                }
                db.execSQL("ALTER TABLE cash_shifts ADD COLUMN actualCardMinor INTEGER")
                db.execSQL("ALTER TABLE cash_shifts ADD COLUMN actualTransferMinor INTEGER")
                db.execSQL("ALTER TABLE vouchers ADD COLUMN shiftId TEXT")
                // Existing profiles get the whole comma-separated field list as their receipt
                // fields.
                db.execSQL("ALTER TABLE company_profile ADD COLUMN receiptFields TEXT NOT NULL DEFAULT 'LOGO,BRANCH,ADDRESS,PHONE,TAX,PAYMENTS,FOOTER,LOYALTY'")
                // Creates the delivery queue table with a nextChunk counter and an optional error.
                // It is created empty, so nothing is backfilled from earlier shifts.
                db.execSQL("CREATE TABLE IF NOT EXISTS report_deliveries (id TEXT NOT NULL PRIMARY KEY, shiftId TEXT NOT NULL, channel TEXT NOT NULL, destination TEXT NOT NULL, message TEXT NOT NULL, status TEXT NOT NULL, error TEXT, nextChunk INTEGER NOT NULL, createdAtUtc INTEGER NOT NULL)")
            }
        }

        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE categories ADD COLUMN iconKey TEXT NOT NULL DEFAULT 'NONE'")
            }
        }

        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE printers ADD COLUMN showPreparationPrices INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE categories ADD COLUMN nameEn TEXT")
            }
        }

        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE vouchers ADD COLUMN purpose TEXT NOT NULL DEFAULT 'GENERAL'")
            }
        }

        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE products ADD COLUMN optionsJson TEXT NOT NULL DEFAULT '[]'")
            }
        }

        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE customers ADD COLUMN loyaltyPoints INTEGER NOT NULL DEFAULT 0")
                // One INTEGER column with default 0 is added per name, so every existing invoice
                // starts with zero points and order number 0.
                listOf("loyaltyEarnedPoints", "loyaltyRedeemedPoints", "shiftOrderNumber").forEach {
                    db.execSQL("ALTER TABLE sales_invoices ADD COLUMN $it INTEGER NOT NULL DEFAULT 0")
                }
                db.execSQL("ALTER TABLE sales_invoice_lines ADD COLUMN promotionName TEXT")
                // mapOf keeps insertion order, so the columns are added in the listed order. Each
                // value is the rest of the column definition and is pasted as is after the column
                // name.
                mapOf(
                    "mode" to "TEXT NOT NULL DEFAULT 'SPEND'",
                    "spendThresholdMinor" to "INTEGER NOT NULL DEFAULT 10000",
                    "invoiceThreshold" to "INTEGER NOT NULL DEFAULT 10",
                    "minimumInvoiceMinor" to "INTEGER NOT NULL DEFAULT 1000",
                    "rewardPoints" to "INTEGER NOT NULL DEFAULT 10",
                    "pointValueMinor" to "INTEGER NOT NULL DEFAULT 100",
                    "programId" to "TEXT NOT NULL DEFAULT 'initial'",
                ).forEach { (name, type) -> db.execSQL("ALTER TABLE loyalty_config ADD COLUMN $name $type") }
                db.execSQL("CREATE TABLE IF NOT EXISTS promotions (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, startsAt INTEGER NOT NULL, endsAt INTEGER NOT NULL, kind TEXT NOT NULL, value INTEGER NOT NULL, targetType TEXT NOT NULL, targetIds TEXT NOT NULL, includeExtras INTEGER NOT NULL, printName INTEGER NOT NULL, enabled INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE IF NOT EXISTS loyalty_entries (id TEXT NOT NULL PRIMARY KEY, customerId TEXT NOT NULL, invoiceId TEXT NOT NULL, invoiceNumber TEXT NOT NULL, programId TEXT NOT NULL, type TEXT NOT NULL, points INTEGER NOT NULL, units INTEGER NOT NULL, threshold INTEGER NOT NULL, reward INTEGER NOT NULL, createdAt INTEGER NOT NULL)")
                // Makes one index per listed column, named index_loyalty_entries_<column>, for
                // example index_loyalty_entries_customerId. This follows Room's default index
                // naming.
                listOf("customerId", "invoiceId", "programId").forEach {
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_loyalty_entries_$it ON loyalty_entries ($it)")
                }
                // number_sequences stores one lastNumber per sequence id; MIGRATION_20_21 fills it
                // for vouchers and transfers, so this table has to exist before that step runs.
                db.execSQL("CREATE TABLE IF NOT EXISTS number_sequences (id TEXT NOT NULL PRIMARY KEY, lastNumber INTEGER NOT NULL)")
            }
        }

        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing printers get the listed profile, cut and drawer defaults, with
                // automatic drawer opening off (0).
                db.execSQL("ALTER TABLE printers ADD COLUMN profileId TEXT NOT NULL DEFAULT 'GENERIC'")
                db.execSQL("ALTER TABLE printers ADD COLUMN cutMode TEXT NOT NULL DEFAULT 'DEFAULT'")
                db.execSQL("ALTER TABLE printers ADD COLUMN drawerMode TEXT NOT NULL DEFAULT 'OFF'")
                db.execSQL("ALTER TABLE printers ADD COLUMN autoOpenDrawer INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE sales_invoices ADD COLUMN customerName TEXT")
            }
        }

        internal val MIGRATION_20_21: Migration = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // basePriceMinor is nullable, so existing lines have no base price; the option
                // list starts as an empty JSON array.
                db.execSQL("ALTER TABLE sales_invoice_lines ADD COLUMN basePriceMinor INTEGER")
                db.execSQL("ALTER TABLE sales_invoice_lines ADD COLUMN selectedOptionsJson TEXT NOT NULL DEFAULT '[]'")
                // Both sides are wrapped in commas so FINANCE only matches as a whole entry. For
                // example 'SALES,FINANCE' becomes ',SALES,FINANCE,', which matches '%,FINANCE,%',
                // while 'FINANCE_VIEW' does not match.
                db.execSQL(
                    "UPDATE users SET permissionsCsv = permissionsCsv || ',VOUCHER_RECEIPT,VOUCHER_PAYMENT,VOUCHER_EXPENSE,ACCOUNT_TRANSFER' " +
                        "WHERE ',' || permissionsCsv || ',' LIKE '%,FINANCE,%'"
                )
                // All vouchers are read into a list, and the cursor is closed by use before any
                // update runs. The list keeps each voucher's old number so it can be stored as an
                // external reference later, and the ORDER BY sets the order of the new numbers.
                val vouchers = db.query("SELECT id,number,type FROM vouchers ORDER BY voucherDateUtc,id").use { cursor ->
                    buildList { while (cursor.moveToNext()) add(Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2))) }
                }
                // Separate counters give transfers and other vouchers their own sequences.
                var vno = 0L
                var tno = 0L
                // Renumber vouchers per kind, keeping the old number as external reference.
                db.execSQL("UPDATE vouchers SET number='legacy-' || id")
                // Example: in date order, a receipt, a transfer and a payment become V-1, T-1 and
                // V-2, so the counters end at vno = 2 and tno = 1.
                vouchers.forEach { (id, legacyNumber, type) ->
                    val displayNumber = if (type == "TRANSFER") "T-${++tno}" else "V-${++vno}"
                    // COALESCE keeps any external reference already stored and only uses the old
                    // number when the column is NULL. The number was captured before the legacy-
                    // overwrite.
                    db.execSQL(
                        "UPDATE vouchers SET number=?, externalReference=COALESCE(externalReference,?) WHERE id=?",
                        arrayOf(displayNumber, legacyNumber, id),
                    )
                }
                // Stores the last number handed out for each sequence, so later numbering
                // continues from it. When there are no vouchers, both rows are written as 0.
                db.execSQL("INSERT OR REPLACE INTO number_sequences(id,lastNumber) VALUES('VOUCHERS',?)", arrayOf(vno))
                db.execSQL("INSERT OR REPLACE INTO number_sequences(id,lastNumber) VALUES('TRANSFERS',?)", arrayOf(tno))
            }
        }

        internal val MIGRATION_21_22: Migration = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE company_profile ADD COLUMN dailyOrderLabel TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE sales_invoices ADD COLUMN loyaltyProgressJson TEXT NOT NULL DEFAULT ''")
                // Any purchase invoice with a payment is linked to the CASH account that has the
                // lowest number. If no CASH account exists, the subquery returns NULL and the
                // column stays NULL.
                db.execSQL("ALTER TABLE purchase_invoices ADD COLUMN paymentAccountId TEXT")
                db.execSQL(
                    "UPDATE purchase_invoices SET paymentAccountId=(SELECT id FROM financial_accounts WHERE type='CASH' ORDER BY number LIMIT 1) " +
                        "WHERE paidTotalMinor>0",
                )
                // Only ADMIN and MANAGER users get the two new permissions, and users whose whole
                // permission string is '*' are skipped.
                db.execSQL(
                    "UPDATE users SET permissionsCsv=permissionsCsv || ',OPEN_DRAWER,EDIT_ORDER_LABEL' " +
                        "WHERE role IN ('ADMIN','MANAGER') AND permissionsCsv <> '*'",
                )
            }
        }

        internal val MIGRATION_22_23: Migration = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE company_profile ADD COLUMN diningLocations TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE sales_invoices ADD COLUMN diningLabel TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE sales_invoices ADD COLUMN sourceOrderId TEXT")
                // Creates a unique index on sourceOrderId. SQLite treats NULLs as distinct in a
                // unique index, so invoices without a source order do not conflict with each
                // other.
                db.execSQL("CREATE UNIQUE INDEX index_sales_invoices_sourceOrderId ON sales_invoices(sourceOrderId)")
            }
        }

        internal val MIGRATION_23_24: Migration = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE printers ADD COLUMN receiptLanguage TEXT NOT NULL DEFAULT 'AR'")
                // Existing printers print in AR with an empty JSON layout, and existing invoice
                // lines get an empty English name.
                db.execSQL("ALTER TABLE printers ADD COLUMN layoutJson TEXT NOT NULL DEFAULT '{}'")
                db.execSQL("ALTER TABLE sales_invoice_lines ADD COLUMN productNameEn TEXT NOT NULL DEFAULT ''")
            }
        }

        internal val MIGRATION_24_25: Migration = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE cash_shifts ADD COLUMN balancesSnapshotJson TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE closing_report_config ADD COLUMN telegramQueriesEnabled INTEGER NOT NULL DEFAULT 0")
            }
        }

        internal val MIGRATION_25_26: Migration = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every existing invoice is marked NORMAL. The new index on fiscalMode covers
                // queries that filter by this mode.
                db.execSQL("ALTER TABLE sales_invoices ADD COLUMN fiscalMode TEXT NOT NULL DEFAULT 'NORMAL'")
                db.execSQL("CREATE INDEX index_sales_invoices_fiscalMode ON sales_invoices(fiscalMode)")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS fiscal_config (id TEXT NOT NULL PRIMARY KEY, " +
                        "activeMode TEXT NOT NULL, requestedMode TEXT NOT NULL, minimumMode TEXT NOT NULL, " +
                        "unitId TEXT NOT NULL, sellerName TEXT NOT NULL, vatNumber TEXT NOT NULL, address TEXT NOT NULL, " +
                        "sellerIdentifier TEXT NOT NULL, eligibilityConfirmed INTEGER NOT NULL)",
                )
                // The protection is installed only after fiscal_config exists, in the same
                // migration.
                FiscalDatabaseProtection.install(db)
            }
        }

        internal val MIGRATION_26_27: Migration = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The fiscal tables are defined by FiscalSchema.create, so this step has no SQL of
                // its own; the next few steps follow the same pattern with other schema objects.
                FiscalSchema.create(db)
            }
        }

        internal val MIGRATION_27_28: Migration = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // shiftId is added to purchase invoices before the closing archive tables are
                // created.
                db.execSQL("ALTER TABLE purchase_invoices ADD COLUMN shiftId TEXT")
                ClosingArchiveSchema.create(db)
            }
        }

        internal val MIGRATION_28_29: Migration = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) { ReceivableAllocationSchema.create(db) }
        }

        internal val MIGRATION_29_30: Migration = object : Migration(29, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both tables are created with IF NOT EXISTS and start empty. The collections
                // table has a nullable reversesKey; every other column is NOT NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS ordinary_credit_sales (invoiceId TEXT NOT NULL PRIMARY KEY,customerId TEXT NOT NULL,originalDueMinor INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE IF NOT EXISTS ordinary_credit_collections (requestKey TEXT NOT NULL PRIMARY KEY,invoiceId TEXT NOT NULL,customerId TEXT NOT NULL,voucherId TEXT NOT NULL,accountId TEXT NOT NULL,amountMinor INTEGER NOT NULL,description TEXT NOT NULL,userId TEXT NOT NULL,reversesKey TEXT,createdAtUtc INTEGER NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_ordinary_credit_sales_customerId ON ordinary_credit_sales(customerId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_ordinary_credit_collections_invoiceId ON ordinary_credit_collections(invoiceId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_ordinary_credit_collections_customerId ON ordinary_credit_collections(customerId)")
            }
        }

        internal val MIGRATION_30_31: Migration = object : Migration(30, 31) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE company_profile ADD COLUMN commercialRegistration TEXT NOT NULL DEFAULT ''")
                // The two company triggers are dropped after commercialRegistration is added and
                // before the protection is installed again.
                db.execSQL("DROP TRIGGER IF EXISTS fiscal_company_update_guard")
                db.execSQL("DROP TRIGGER IF EXISTS fiscal_company_replace_guard")
                FiscalDatabaseProtection.install(db)
            }
        }
        internal val MIGRATION_31_32: Migration = object : Migration(31, 32) {
            override fun migrate(db: SupportSQLiteDatabase) { FiscalTransmissionSchema.create(db) }
        }
        internal val MIGRATION_32_33: Migration = object : Migration(32, 33) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Walks the table_info rows until the cursor runs out, which ends the sequence
                // with null. any stops at the first row whose name is usage, so the column is only
                // added when it is missing.
                val hasUsage = db.query("PRAGMA table_info(categories)").use { cursor ->
                    generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow("name")) else null }
                        .any { it == "usage" }
                }
                if (!hasUsage) db.execSQL("ALTER TABLE categories ADD COLUMN usage TEXT NOT NULL DEFAULT 'BOTH'")
            }
        }

        internal val MIGRATION_33_34: Migration = object : Migration(33, 34) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Collects the current column names, so each supplier column is added only if it
                // is missing.
                val columns = db.query("PRAGMA table_info(purchase_invoices)").use { cursor ->
                    buildSet { while (cursor.moveToNext()) add(cursor.getString(cursor.getColumnIndexOrThrow("name"))) }
                }
                if ("supplierName" !in columns) db.execSQL("ALTER TABLE purchase_invoices ADD COLUMN supplierName TEXT NOT NULL DEFAULT ''")
                if ("supplierTaxNumber" !in columns) db.execSQL("ALTER TABLE purchase_invoices ADD COLUMN supplierTaxNumber TEXT NOT NULL DEFAULT ''")
                // Copies the name and tax number from the linked supplier, but only into rows
                // where both fields are still empty. If no supplier matches, COALESCE writes the
                // empty string.
                db.execSQL(
                    "UPDATE purchase_invoices SET supplierName=COALESCE((SELECT s.name FROM suppliers s WHERE s.id=purchase_invoices.supplierId),''), " +
                        "supplierTaxNumber=COALESCE((SELECT s.taxNumber FROM suppliers s WHERE s.id=purchase_invoices.supplierId),'') " +
                        "WHERE supplierName='' AND supplierTaxNumber=''",
                )
            }
        }
        internal val MIGRATION_34_35: Migration = object : Migration(34, 35) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The backticks quote the identifiers; key is an SQLite keyword. Only telegram has
                // a default (NONE), and resolvedAtUtc stays NULL until an alert is resolved.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `fiscal_alerts` (`key` TEXT NOT NULL, `level` TEXT NOT NULL, " +
                        "`message` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, `resolvedAtUtc` INTEGER, " +
                        "`notified` INTEGER NOT NULL, `telegram` TEXT NOT NULL DEFAULT 'NONE', PRIMARY KEY(`key`))",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_fiscal_alerts_resolvedAtUtc` ON `fiscal_alerts` (`resolvedAtUtc`)")
            }
        }

        /**
         * Each of these three steps only calls its schema object's create.
         */
        internal val MIGRATION_35_36: Migration = object : Migration(35, 36) { override fun migrate(db: SupportSQLiteDatabase) { FiscalUnitTransitionSchema.create(db) } }
        internal val MIGRATION_36_37: Migration = object : Migration(36, 37) { override fun migrate(db: SupportSQLiteDatabase) { FiscalUnitEnvironmentSchema.create(db) } }
        internal val MIGRATION_37_38: Migration = object : Migration(37, 38) { override fun migrate(db: SupportSQLiteDatabase) { FiscalCorrectionSchema.create(db) } }

        internal val MIGRATION_38_39: Migration = object : Migration(38, 39) {
            // This schema object also registers a callback in create() below.
            override fun migrate(db: SupportSQLiteDatabase) { ShiftVarianceSchema.create(db) }
        }

        internal val MIGRATION_39_40: Migration = object : Migration(39, 40) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Users allowed to see closing balances also get the expected-amounts permission.
                val updates = db.query("SELECT id, permissionsCsv FROM users").use { cursor ->
                    buildList {
                        // The check uses trimmed entries, but the new permission is appended to
                        // the untrimmed original string. Example: 'POS, CLOSING_BALANCES' becomes
                        // 'POS, CLOSING_BALANCES,CLOSING_EXPECTED_AMOUNTS'. Users who already have
                        // the new permission are skipped, so it is never added twice.
                        while (cursor.moveToNext()) {
                            val value = cursor.getString(1)
                            val permissions = value.split(',').map { it.trim() }.toSet()
                            if ("CLOSING_BALANCES" in permissions && "CLOSING_EXPECTED_AMOUNTS" !in permissions) {
                                add(cursor.getString(0) to "$value,CLOSING_EXPECTED_AMOUNTS")
                            }
                        }
                    }
                }
                // The updates run only after the users cursor is closed, and each one binds the id
                // and the new string as parameters.
                updates.forEach { (id, permissions) ->
                    db.execSQL("UPDATE users SET permissionsCsv = ? WHERE id = ?", arrayOf(permissions, id))
                }
            }
        }

        internal val MIGRATION_40_41: Migration = object : Migration(40, 41) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing products get sort order 0, and existing promotions get a weekday mask
                // of 0.
                db.execSQL("ALTER TABLE products ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE promotions ADD COLUMN weekdaysMask INTEGER NOT NULL DEFAULT 0")
            }
        }

        internal val MIGRATION_41_42: Migration = object : Migration(41, 42) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE company_profile ADD COLUMN serviceTypesJson TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE sales_invoices ADD COLUMN serviceLabel TEXT NOT NULL DEFAULT ''")
                // The new columns are added before ServiceTypeSchema.install runs.
                ServiceTypeSchema.install(db)
            }
        }

        internal val MIGRATION_42_43: Migration = object : Migration(42, 43) {
            override fun migrate(db: SupportSQLiteDatabase) { PurchaseReturnSchema.create(db) }
        }

        internal val MIGRATION_43_44: Migration = object : Migration(43, 44) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Columns are only added when missing, so the migration can be re-run safely.
                fun hasColumn(table: String, column: String): Boolean =
                    db.query("PRAGMA table_info($table)").use { cursor ->
                        var found = false
                        while (cursor.moveToNext()) found = found || cursor.getString(1) == column
                        found
                    }
                if (!hasColumn("sales_invoice_lines", "stockUnitCostMinor")) {
                    db.execSQL("ALTER TABLE sales_invoice_lines ADD COLUMN stockUnitCostMinor INTEGER")
                }
                if (!hasColumn("sales_invoice_lines", "fiscalLineId")) {
                    db.execSQL("ALTER TABLE sales_invoice_lines ADD COLUMN fiscalLineId TEXT")
                }
                // Sales return tables are created in the middle of the column checks. The
                // purchase_return columns below depend on tables created by PurchaseReturnSchema
                // in MIGRATION_42_43.
                SalesReturnSchema.create(db)

                if (!hasColumn("purchase_return_lines", "entitledGrossMinor")) {
                    // Existing return lines get -1 for both entitled amounts and NULL for the
                    // manual unit gross.
                    db.execSQL("ALTER TABLE purchase_return_lines ADD COLUMN entitledGrossMinor INTEGER NOT NULL DEFAULT -1")
                }
                if (!hasColumn("purchase_return_lines", "entitledTaxMinor")) {
                    db.execSQL("ALTER TABLE purchase_return_lines ADD COLUMN entitledTaxMinor INTEGER NOT NULL DEFAULT -1")
                }
                if (!hasColumn("purchase_return_lines", "manualUnitGrossMinor")) {
                    db.execSQL("ALTER TABLE purchase_return_lines ADD COLUMN manualUnitGrossMinor INTEGER")
                }
                if (!hasColumn("purchase_returns", "retainedPriceMinor")) {
                    db.execSQL("ALTER TABLE purchase_returns ADD COLUMN retainedPriceMinor INTEGER NOT NULL DEFAULT 0")
                }
            }
        }

        internal val MIGRATION_44_45: Migration = object : Migration(44, 45) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val hasColumn = db.query("PRAGMA table_info(categories)").use { cursor ->
                    var found = false
                    // Checks the name column of each table_info row against menuBackground, the
                    // same way hasColumn does in the previous step.
                    while (cursor.moveToNext()) found = found || cursor.getString(1) == "menuBackground"
                    found
                }
                if (!hasColumn) {
                    db.execSQL("ALTER TABLE categories ADD COLUMN menuBackground TEXT NOT NULL DEFAULT ''")
                }
            }
        }

        internal val MIGRATION_45_46: Migration = object : Migration(45, 46) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both date columns are stored as TEXT with a NULL default, so existing documents
                // have no date.
                db.execSQL("ALTER TABLE purchase_invoices ADD COLUMN supplierDocumentDate TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE purchase_returns ADD COLUMN supplierCreditDate TEXT DEFAULT NULL")
            }
        }

        internal val MIGRATION_46_47: Migration = object : Migration(46, 47) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing profiles get UNSPECIFIED as their business activity.
                db.execSQL("ALTER TABLE company_profile ADD COLUMN businessActivity TEXT NOT NULL DEFAULT 'UNSPECIFIED'")
            }
        }

        internal val MIGRATION_47_48: Migration = object : Migration(47, 48) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing invoice lines have no total cost; the column is NULL until it is
                // written.
                db.execSQL("ALTER TABLE sales_invoice_lines ADD COLUMN totalCostMinor INTEGER DEFAULT NULL")
            }
        }

        /**
         * The builder uses the application context, so the database does not keep a reference to a
         * shorter-lived context. The migrations are split over several addMigrations calls, but
         * the builder collects them all. If a version in the chain had no step, Room could not
         * find an upgrade path and would fail when opening, since no destructive fallback is set.
         * The callbacks run in the order they are added, on create and on open.
         */
        fun create(context: Context): AppDatabase = Room.databaseBuilder(
            context.applicationContext, AppDatabase::class.java, "smco-pos.db",
        )
            .addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
                MIGRATION_7_8,
                MIGRATION_8_9,
                MIGRATION_9_10,
                MIGRATION_10_11,
                MIGRATION_11_12,
                MIGRATION_12_13,
                MIGRATION_13_14,
                MIGRATION_14_15,
                MIGRATION_15_16,
                MIGRATION_16_17,
                MIGRATION_17_18,
                MIGRATION_18_19,
            )
            .enableMultiInstanceInvalidation()
            .addMigrations(
                MIGRATION_19_20,
                MIGRATION_20_21,
                MIGRATION_21_22,
                MIGRATION_22_23,
                MIGRATION_23_24,
                MIGRATION_24_25,
            )
            .addMigrations(
                MIGRATION_25_26,
                MIGRATION_26_27,
                MIGRATION_27_28,
                MIGRATION_28_29,
                MIGRATION_29_30,
                MIGRATION_30_31,
                MIGRATION_31_32,
                MIGRATION_32_33,
                MIGRATION_33_34,
                MIGRATION_34_35,
                MIGRATION_35_36,
                MIGRATION_36_37,
                MIGRATION_37_38,
                MIGRATION_38_39,
                MIGRATION_39_40,
                MIGRATION_40_41,
                MIGRATION_41_42,
                MIGRATION_42_43,
                MIGRATION_43_44,
                MIGRATION_44_45,
                MIGRATION_45_46,
                MIGRATION_46_47,
            )
            .addMigrations(MIGRATION_47_48)
            .addCallback(FiscalDatabaseProtection.callback)
            .addCallback(ShiftVarianceSchema.callback)
            .addCallback(ServiceTypeSchema.callback)
            .addCallback(PurchaseReturnSchema.callback)
            .addCallback(SalesReturnSchema.callback)
            .build()
    }
}
