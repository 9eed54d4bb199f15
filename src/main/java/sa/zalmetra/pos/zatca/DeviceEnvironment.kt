/*
 * Keeps one ZatcaEnvironment name as ASCII text in a single file, which set replaces and get
 * reads. After clear removes the file, get falls back to SIMULATION.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.util.AtomicFile

import java.io.File

/**
 * Persists this device's ZATCA environment selection (simulation/production) in atomic,
 * non-backed-up storage.
 */
object DeviceEnvironment {
    private fun file(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, "zatca-environment"))

    fun get(context: Context): ZatcaEnvironment =
        runCatching {
            // A missing file, a read error or an unknown name all yield SIMULATION, and trim
            // tolerates surrounding whitespace.
            ZatcaEnvironment.valueOf(file(context).readFully().toString(Charsets.US_ASCII).trim())
        }.getOrDefault(ZatcaEnvironment.SIMULATION)

    fun set(context: Context, environment: ZatcaEnvironment) {
        val store = file(context)
        val output = store.startWrite()
        try {
            output.write(environment.name.toByteArray(Charsets.US_ASCII))
            store.finishWrite(output)
        } catch (failure: Throwable) {
            // failWrite discards the partial write, leaving the previous value in place, before
            // the error is rethrown.
            store.failWrite(output)
            throw failure
        }
    }

    fun clear(context: Context) {
        File(context.noBackupFilesDir, "zatca-environment").delete()
    }
}
