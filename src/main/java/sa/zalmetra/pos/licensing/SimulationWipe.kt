/*
 * Removes simulation data in two steps joined by a marker file in filesDir: scheduleAndRestart
 * checks the caller, spends the owner's reset permission, writes the marker and relaunches, and
 * applyPending must run at the next start to delete the data. The marker is the only state passed
 * between the two calls. available applies the same mode, permission and environment checks as
 * scheduleAndRestart, so a screen can hide the action before scheduleAndRestart would reject it.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.content.Intent
import java.io.File
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.ZatcaEnvironment

/** Wipes simulation data across a restart: the owner's reset permission is consumed at once,
 * a marker file is written, and [applyPending] removes the data on the next start. */
object SimulationWipe {
    private const val MARKER = "pending-simulation-wipe"

    /**
     * When context is null the environment check is skipped, so the result then depends only on
     * PHASE_TWO mode and a present reset revision.
     */
    fun available(
        activeMode: String?,
        activation: ActivationManager,
        context: Context? = null,
    ): Boolean =
        activeMode == "PHASE_TWO"
            && activation.simulationResetRevision() != null
            && (context == null || DeviceEnvironment.get(context) == ZatcaEnvironment.SIMULATION)

    fun scheduleAndRestart(
        context: Context,
        activeMode: String?,
        isAdmin: Boolean,
        activation: ActivationManager,
    ) {
        require(isAdmin) { "حذف بيانات المحاكاة لمدير النظام فقط" }
        require(activeMode == "PHASE_TWO" && DeviceEnvironment.get(context) == ZatcaEnvironment.SIMULATION) { "الحذف متاح لبيانات المحاكاة فقط" }
        val revision = requireNotNull(activation.simulationResetRevision()) { "لا يوجد إذن حذف من المالك في الترخيص الحالي" }
        activation.consumeSimulationReset(revision)
        // The file holds the consumed revision as text, but applyPending only checks that the file
        // exists.
        File(context.filesDir, MARKER).writeText(revision.toString())
        val intent = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        // The process ends right after the launch intent with CLEAR_TASK is sent, so the app
        // starts fresh and applyPending can act on the marker before the data is opened again.
        Runtime.getRuntime().exit(0)
    }

    fun applyPending(context: Context) {
        val marker = File(context.filesDir, MARKER)
        // Without a marker nothing is scheduled, and no data is touched.
        if (!marker.exists()) return
        listOf("smco-pos.db", "menu-bridge.db").forEach { name ->
            val database = context.getDatabasePath(name)
            listOf("", "", "", "").forEach { suffix -> File("${database.path}$suffix").delete() }
        }
        File(context.noBackupFilesDir, "zatca-simulation-unit-v1").deleteRecursively()
        File(context.filesDir, "pending-restore.db").delete()
        DeviceEnvironment.clear(context)
        // The marker is deleted last, so it remains until every earlier step has returned.
        marker.delete()
    }
}
