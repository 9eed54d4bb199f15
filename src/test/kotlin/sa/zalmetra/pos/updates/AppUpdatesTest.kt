/*
 * Exercises AppUpdates through settings, the feed check, download, verification, the pre-update
 * backup and the installer hand-off. setUp writes a 4096-byte APK and its JSON metadata into the
 * feed folder and marks the running app as signed by "SMCO". archive() then sets what the package
 * parser reports for the downloaded file, so each test chooses whether signer, package and version
 * match. The second test checks that refusals leave neither an installable file nor a backup, and
 * that a busy till or a non-admin is turned away.
 */
package sa.zalmetra.pos.updates

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.licensing.ActivationManager
import sa.zalmetra.pos.licensing.CommercialAccess
import sa.zalmetra.pos.licensing.device
import sa.zalmetra.stubs.UpdateFeedStandIn

/** The update feed stand-in serves pos-89 from a folder; the device's package parser is told what the APK holds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdatesTest {
    private val app = device()
    /**
     * ADMIN is the role the update settings accept; the second test's CASHIER copy of this user is
     * refused.
     */
    private val admin = UserEntity("admin", "admin", displayName = "Admin", passwordHash = "h", passwordSalt = "s", role = "ADMIN", permissionsCsv = "*")
    private lateinit var db: AppDatabase
    private lateinit var updates: AppUpdates
    private lateinit var feed: UpdateFeedStandIn

    @Before
    fun setUp() {
        // As AppContainer builds them.
        val activation = ActivationManager(app)
        db = AppDatabase.create(app)
        val commercialAccess = CommercialAccess(db, activation)
        // The BackupService guard is commercialAccess.requireWrite, which runs when the update's
        // backup is taken.
        updates = AppUpdates(app, db, BackupService(app, db) { commercialAccess.requireWrite() })
        runBlocking(Dispatchers.IO) { db.securityDao().upsertUser(admin) }
        val folder = File(app.filesDir, "feed").apply { mkdirs() }
        // The bytes follow a fixed formula, so the file has a known size of 4096, which is
        // asserted after download.
        File(folder, "pos-89.apk").writeBytes(ByteArray(4096) { (it * 31).toByte() })
        // The metadata uses the running app's package name and version 89, which is newer than the
        // build under test.
        File(folder, "pos-89.json").writeText(JSONObject().put("packageName", app.packageName).put("versionCode", 89)
            .put("versionName", "1.2.63").put("minSdk", 26).put("notes", "إصلاحات").toString())
        feed = UpdateFeedStandIn(folder).use()
        // The installed app's signature must be set before any verification compares it with the
        // download's.
        signers(shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName), "SMCO")
    }

    @After
    fun tearDown() { feed.close(); db.close() }

    private fun signers(info: PackageInfo, vararg names: String) {
        // SigningInfo is created through Shadow, and its signatures are set to the bytes of each
        // given name.
        info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(names.map { Signature(it.toByteArray()) }.toTypedArray()) }
    }

    /** What the package parser reads from the downloaded file, at both paths AppUpdates checks. */
    private fun archive(packageName: String = app.packageName, versionCode: Long = 89, signer: String = "SMCO") {
        // Both the partial download and the final update.apk get the same info, so the parser
        // reports the chosen values whichever path is read.
        listOf("updates/download.partial", "updates/update.apk").forEach { path ->
            val info = PackageInfo().apply {
                this.packageName = packageName
                longVersionCode = versionCode
                applicationInfo = ApplicationInfo().apply { minSdkVersion = 26 }
            }
            signers(info, signer)
            shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, path).path, info)
        }
    }

    @Test
    fun settingsCheckDownloadVerifyBackUpInstall() = runBlocking {
        // Turning automatic off leaves notify and receiving on, as the next assertion shows.
        updates.setAutomatic(false, admin)
        assertFalse(updates.automatic)
        assertTrue(updates.notify && updates.receiving)
        updates.setAutomatic(true, admin)

        val release = requireNotNull(updates.check())
        assertEquals(89L, release.versionCode)
        // The release URL ends in the APK's file name from the feed folder.
        assertEquals("https://updates.vendor.example/releases/pos-89.apk", release.url)

        archive()
        // The lambda answering true marks the till as idle; with a matching archive, the file is
        // downloaded, verified and backed up, then returned.
        val apk = updates.recoverableInstall(release, admin) { true }.getOrThrow()
        assertEquals(4096L, apk.length())
        val backups = File(app.filesDir, "update-backups").listFiles().orEmpty()
        assertEquals(1, backups.size)
        // Exactly one backup exists, and its name starts with pre-update- followed by the
        // release's version code.
        assertTrue(backups[0].name.startsWith("pre-update-89-"))

        // Installing needs permission to request package installs; install then starts the system
        // installer with an ACTION_VIEW intent for the APK type.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updates.install(release, admin) { true }.getOrThrow()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)

        // This build is still version 88, so the update has not run yet: the file stays.
        updates.cleanupAfterHealthyLaunch()
        assertTrue(apk.exists())
        // Receiving off withdraws the offered release and stops the feed.
        updates.setReceiving(false, admin)
        // Turning receiving off withdraws the offered release, and check then returns null.
        assertEquals(null, updates.available.value)
        assertEquals(null, updates.check())
    }

    @Test
    fun anotherSignerOrPackageIsRefusedAndNothingIsLeftToInstall() = runBlocking {
        val release = requireNotNull(updates.check())
        archive(signer = "OTHER")
        // A different signer is refused with the signature message; after that, a different
        // package name is refused with the package message.
        val signer = updates.recoverableInstall(release, admin) { true }.exceptionOrNull()?.message
        assertEquals("توقيع التحديث لا يطابق توقيع التطبيق الحالي", signer)
        archive(packageName = "sa.other.app")
        assertEquals("حزمة التحديث أو رقمها غير مطابقين", updates.recoverableInstall(release, admin) { true }.exceptionOrNull()?.message)
        // After both refusals, neither update.apk nor any backup remains.
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())
        assertEquals(0, File(app.filesDir, "update-backups").listFiles().orEmpty().size)
        // A busy till (open cart or sale) refuses before any download.
        assertEquals("أكمل أو احفظ الفاتورة الحالية وانتظر انتهاء العملية قبل التحديث", updates.recoverableInstall(release, admin) { false }.exceptionOrNull()?.message)
        val cashier = admin.copy(id = "c", username = "c", role = "CASHIER")
        withContext(Dispatchers.IO) { db.securityDao().upsertUser(cashier) }
        // A CASHIER changing notify throws, and runCatching captures the admin-only message.
        assertEquals("التحديثات للمدير فقط", runCatching { updates.setNotify(false, cashier) }.exceptionOrNull()?.message)
    }
}
