/*
 * Holds the raw SQL that creates fiscal_unit_environments and then locks it with triggers. create
 * must run before protect, because protect first looks the table up in sqlite_master and quietly
 * does nothing if the table is absent. Every statement uses IF NOT EXISTS, so calling either step
 * again on a database that is already set up is harmless.
 */
package sa.zalmetra.pos.data

import androidx.sqlite.db.SupportSQLiteDatabase

object FiscalUnitEnvironmentSchema {
    fun create(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `fiscal_unit_environments` " +
                "(`unitId` TEXT NOT NULL, `environment` TEXT NOT NULL, " +
                "`recordedAtUtc` INTEGER NOT NULL, PRIMARY KEY(`unitId`))"
        )
    }

    fun protect(db: SupportSQLiteDatabase) {
        val present = db.query(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND " +
                "name='fiscal_unit_environments'"
        ).use { it.moveToFirst() }
        if (!present) return
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS fiscal_unit_environment_update " +
                "BEFORE UPDATE ON fiscal_unit_environments BEGIN " +
                "SELECT RAISE(ABORT,'Unit environment is fixed'); END"
        )
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS fiscal_unit_environment_delete " +
                "BEFORE DELETE ON fiscal_unit_environments BEGIN " +
                "SELECT RAISE(ABORT,'Unit environment is fixed'); END"
        )
        // Only SIMULATION and PRODUCTION may be inserted; any other environment value aborts the
        // insert statement before the row is written.
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS fiscal_unit_environment_insert " +
                "BEFORE INSERT ON fiscal_unit_environments WHEN " +
                "NEW.environment NOT IN ('SIMULATION','PRODUCTION') BEGIN " +
                "SELECT RAISE(ABORT,'Unknown environment'); END"
        )
    }
}
