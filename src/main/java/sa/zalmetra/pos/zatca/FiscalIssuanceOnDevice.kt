/*
 * The production assembly of FiscalIssuance, as AppContainer calls it: the unit's completion is
 * built afresh over the device vault of the chosen environment on every use, online means a
 * validated internet connection, and dispatch is scheduled through FiscalDispatchJob. It stands
 * beside the class (a factory with the class's name) because FiscalDispatchJob reaches the
 * application's container.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import sa.zalmetra.pos.data.AppDatabase

/** تركيب الإنتاج: يبني وحدة المحاكاة من خزنة الجهاز ويجدول إرسال
 *  الفواتير عند الحاجة. */
fun FiscalIssuance(
    context: Context,
    db: AppDatabase,
    productionAllowed: () -> Boolean = { false },
) = FiscalIssuance(db, {
    // Every call to completionFactory builds a new onboarding object over the device vault.
    // The environment getter and each check therefore read the vault's current state rather
    // than a snapshot.
    SimulationOnboarding(
        SandboxVault(context.applicationContext, DeviceEnvironment.get(context).vaultName),
        { FiscalIssuance.isOnline(context) }, productionAllowed,
    ).completion()
}, { FiscalIssuance.isOnline(context) }, { FiscalDispatchJob.schedule(context.applicationContext) })
