/*
 * Checks a remote feed for a newer release of the running package, then downloads and verifies it,
 * and hands it on for installation only when an active admin asks and the till is idle. check
 * fills the available flow from the feed. prepare is serialized by a mutex: it streams the APK to
 * a partial file while hashing it, checks the package, takes and verifies a database backup, then
 * renames the file to update.apk and records the target version, hash and backup name in
 * preferences. beforeInstall checks the file and the backup again against those preferences, and
 * cleanupAfterHealthyLaunch clears the preferences once a later launch passes a database integrity
 * check.
 */
package sa.zalmetra.pos.updates

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.shared.DistributionUpdates

class AppUpdates(
    private val context: Context,
    private val database: AppDatabase,
    private val backup: BackupService
) {
    /**
     * Holds the three switches, which default to true when unset, plus what prepare records:
     * fromVersion, targetVersion, backup, sha256 and the update-backups JSON list.
     */
    private val prefs = context.getSharedPreferences("smco-updates", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    private val mutable = MutableStateFlow<UpdateRelease?>(null)
    val available: StateFlow<UpdateRelease?> = mutable.asStateFlow()
    /**
     * This counter goes up on every configure call, so observers of options know to read the
     * switch getters again, since those getters are not flows.
     */
    private val optionState = MutableStateFlow(0L)
    val options: StateFlow<Long> = optionState.asStateFlow()
    val receiving: Boolean get() = prefs.getBoolean("receiving", true)
    val automatic: Boolean get() = prefs.getBoolean("automatic", true)
    val notify: Boolean get() = prefs.getBoolean("notify", true)

    /**
     * Throws IllegalArgumentException unless the user exists, is active and has role ADMIN. Every
     * entry point that changes state calls it first.
     */
    suspend fun authorize(userId: String) {
        val user = database.securityDao().findUserById(userId)
        require(user != null && user.isActive && user.role == "ADMIN") { "التحديثات للمدير فقط" }
    }

    suspend fun configure(userId: String, automatic: Boolean, notify: Boolean, receiving: Boolean = this.receiving) {
        authorize(userId)
        // commit is synchronous and returns false when the write fails, so check turns a lost
        // write into IllegalStateException before any flow changes.
        check(prefs.edit().putBoolean("automatic", automatic).putBoolean("notify", notify).putBoolean("receiving", receiving).commit())
        // Turning off any one switch withdraws the offered release at once. Turning the switches
        // back on fetches nothing; that needs another check call.
        if (!receiving || !automatic || !notify) mutable.value = null
        optionState.value += 1
    }

    /** The pane's three switches: each saves its own value with the other two unchanged. */
    suspend fun setReceiving(value: Boolean, user: UserEntity?) = configure(requireNotNull(user).id, automatic, notify, value)
    suspend fun setAutomatic(value: Boolean, user: UserEntity?) = configure(requireNotNull(user).id, value, notify)
    suspend fun setNotify(value: Boolean, user: UserEntity?) = configure(requireNotNull(user).id, automatic, value)

    /**
     * Returns null and clears available when the local installer is not allowed or receiving is
     * off. Otherwise, a non-200 reply, an oversized body or bad JSON throws, and available keeps
     * its previous value.
     */
    suspend fun check(): UpdateRelease? = withContext(Dispatchers.IO) {
        if (!DistributionUpdates.localInstallerAllowed(context) || !receiving) {
            mutable.value = null
            null
        } else {
            val connection = connection(FEED)
            try {
                require(connection.responseCode == 200) { "تعذر فحص التحديث؛ البيع المحلي لا يتأثر" }
                val value = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    while (true) {
                        // These checks run on each 1 KiB chunk, so cancelling or switching
                        // receiving off stops the read partway through the stream.
                        ensureActive()
                        require(receiving) { "استقبال التحديثات متوقف من الكاشير" }
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The feed response is capped at 16 KiB
                        require(output.size() + read <= 16*1024)
                        output.write(buffer, 0, read)
                    }
                    output.toString("UTF-8")
                }
                val json = JSONObject(value)
                // A missing release object means there is no update and gives null. A missing
                // required field throws JSONException. Notes are cut to 2000 characters.
                val item = json.optJSONObject("release")?.let { release ->
                    UpdateRelease(release.getString("packageName"),release.getLong("versionCode"),release.getString("versionName"),release.getLong("size"),release.getString("sha256"),release.getInt("minSdk"),release.getString("url"),release.optString("notes").take(2000))
                }
                // A feed that names another package throws, whereas a release that is merely
                // ineligible just leaves available null.
                require(item == null || item.packageName == context.packageName) { "خدمة التحديث لا تطابق التطبيق" }
                // 88 is the version code of the installed build
                mutable.value = item?.takeIf { receiving && UpdateRules.eligible(it,context.packageName,88L,Build.VERSION.SDK_INT) }
                mutable.value
            } finally { connection.disconnect() }
        }
    }

    /**
     * Shared by prepare and beforeInstall. It requires receiving to be on, the caller's canInstall
     * to return true, and no print_jobs rows in PENDING or PRINTING.
     */
    private suspend fun idle(canInstall: () -> Boolean) {
        require(receiving) { "استقبال التحديثات متوقف من الكاشير" }
        require(canInstall()) { "أكمل أو احفظ الفاتورة الحالية وانتظر انتهاء العملية قبل التحديث" }; database.openHelper.readableDatabase.query("SELECT COUNT(*) FROM print_jobs WHERE status IN ('PENDING','PRINTING')").use { require(it.moveToFirst() && it.getLong(0) == 0L) { "انتظر انتهاء أو مراجعة مهام الطباعة قبل التحديث" } }
    }

    /**
     * The mutex stops two prepare calls from writing the same download.partial together.
     * beforeInstall does not take the mutex.
     */
    suspend fun prepare(userId: String, release: UpdateRelease, canInstall: () -> Boolean): File = mutex.withLock { withContext(Dispatchers.IO) {
        require(DistributionUpdates.localInstallerAllowed(context)) { "التحديث عبر Google Play" }
        authorize(userId); idle(canInstall)
        require(UpdateRules.eligible(release,context.packageName,88L,Build.VERSION.SDK_INT))
        val updates=File(context.cacheDir,"updates").apply{mkdirs()}
        val partial=File(updates,"download.partial"); val apk=File(updates,"update.apk")
        try {
            val connection=connection(release.url)
            try {
                require(connection.responseCode == 200) { "تعذر تنزيل ملف التحديث" }
                val digest=MessageDigest.getInstance("SHA-256"); var written=0L
                connection.inputStream.use { input -> FileOutputStream(partial).use { output ->
                    val buffer=ByteArray(64*1024)
                    while(true){
                        ensureActive(); require(receiving) { "استقبال التحديثات متوقف من الكاشير" }
                        val read=input.read(buffer); if(read<0) break
                        // The limit is the smaller of the advertised size and 150 MiB. For
                        // example, with release.size at 40 MiB, the download aborts as soon as the
                        // total reaches 40 MiB plus one byte.
                        written+=read; require(written<=release.size && written<=150L*1024*1024) { "ملف التحديث أكبر من الحجم المعتمد" }
                        digest.update(buffer,0,read); output.write(buffer,0,read)
                    }
                } }
                // The size must match exactly, and the hex digest built by hex must equal
                // release.sha256 character for character.
                require(written==release.size && hex(digest.digest())==release.sha256) { "حجم أو بصمة التحديث غير مطابقين؛ لم يُثبت شيء" }
            } finally { connection.disconnect() }
            verifyApk(partial,release)
            // Authorization and idleness are checked again because the download can take long, and
            // the till may have become busy in the meantime.
            authorize(userId); idle(canInstall)
            val backups=File(context.filesDir,"update-backups").apply{mkdirs()}
            // The version code plus a random UUID keeps each name unique and still matches the
            // pattern that the stored list and beforeInstall accept.
            val safety=File(backups,"pre-update-${release.versionCode}-${UUID.randomUUID()}.zip")
            // A failed export or verification deletes the partly written zip, and the outer catch
            // then removes the partial APK. So update.apk never appears without a verified backup.
            try { backup.export(Uri.fromFile(safety)); backup.verifyExport(Uri.fromFile(safety)) } catch(error:Throwable){ safety.delete(); throw error }
            if(apk.exists()) require(apk.delete()) { "تعذر تجهيز ملف التثبيت" }
            // beforeInstall takes an existing update.apk with a matching targetVersion as proof
            // that prepare finished. That is why this rename comes only after the backup checks.
            if(!partial.renameTo(apk)) error("Check failed.")
            // Rebuilds the backup list from preferences, treating unreadable JSON as an empty
            // list. It keeps only names that fit the pattern, drops duplicates and appends the new
            // name last, so the list runs oldest first.
            val previous=runCatching{JSONArray(prefs.getString("update-backups","[]"))}.getOrElse{JSONArray()}; val names=buildList{for(i in 0 until previous.length()){val name=previous.optString(i);val pattern="""pre-update-[0-9]+-[a-f0-9-]+\.zip"""; if(name.matches(Regex(pattern))) add(name)}}.distinct()+safety.name
            // fromVersion and targetVersion let cleanupAfterHealthyLaunch judge later whether the
            // update ran.
            check(prefs.edit().putLong("fromVersion",88L).putLong("targetVersion",release.versionCode).putString("backup",safety.name).putString("sha256",release.sha256).putString("update-backups",JSONArray(names).toString()).commit())
            // Only the three newest pre-update backups are kept
            val pruned=names.dropLast(3).filter{runCatching{File(backups,it).delete()}.getOrDefault(false)}
            // Only names whose file deletion returned true leave the list; files that failed to
            // delete stay listed and are tried again next time. With five names, the first two are
            // the ones tried.
            if(pruned.isNotEmpty()) prefs.edit().putString("update-backups",JSONArray(names.filterNot{it in pruned}).toString()).commit()
            partial.delete(); apk
        } catch(error:Throwable){ partial.delete(); throw error }
    } }

    /**
     * Reads update.apk from disk again without the mutex. It requires both the hash and
     * targetVersion to match this release, so a file prepared for another release is refused.
     */
    suspend fun beforeInstall(userId: String, release: UpdateRelease, canInstall: () -> Boolean): File = withContext(Dispatchers.IO) {
        require(DistributionUpdates.localInstallerAllowed(context)) { "التحديث عبر Google Play" }
        authorize(userId); idle(canInstall)
        val file=File(context.cacheDir,"updates/update.apk")
        require(file.isFile && prefs.getLong("targetVersion",0L)==release.versionCode) { "جهّز التحديث والنسخة الاحتياطية أولًا" }
        val digest=file.inputStream().use{input->MessageDigest.getInstance("SHA-256").also{digest->val buffer=ByteArray(64*1024);while(true){val read=input.read(buffer); if(read<0) break; digest.update(buffer,0,read)}}}.digest().joinToString("") { "%02x".format(Locale.ROOT,it.toInt() and 0xff) }
        require(digest==release.sha256)
        verifyApk(file,release); val backupName=prefs.getString("backup","") ?: ""
        // The stored name must fit the pattern, which has no path separators, before it is joined
        // under update-backups.
        require(Regex("""pre-update-[0-9]+-[a-f0-9-]+\.zip""").matches(backupName))
        backup.verifyExport(Uri.fromFile(File(context.filesDir,"update-backups/$backupName")))
        file
    }
    /**
     * Downloads, verifies and backs up (prepare); the failure is returned, not thrown, and nothing
     * is installed either way.
     */
    suspend fun recoverableInstall(release: UpdateRelease, user: UserEntity?, canInstall: () -> Boolean): Result<File> =
        runCatching { prepare(requireNotNull(user).id, release, canInstall) }.onFailure { if (it is CancellationException) throw it }

    /**
     * Checks the prepared file and its backup again (beforeInstall), then hands the APK to the
     * Android package installer as a FileProvider content URI. If this app may not yet install
     * packages, it sends the user to grant that first and fails with the message to come back.
     */
    suspend fun install(release: UpdateRelease, user: UserEntity?, canInstall: () -> Boolean): Result<Unit> = runCatching {
        val apk = beforeInstall(requireNotNull(user).id, release, canInstall)
        if (!context.packageManager.canRequestPackageInstalls()) {
            // Send the user to this package's "install unknown apps" grant screen.
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            error("اسمح بالتثبيت من ACME ثم ارجع واضغط بدء التثبيت")
        }
        // Throws IllegalStateException if canInstall now reports false, so no installer is
        // launched.
        check(canInstall())
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * Uses the API 28 signing flag or the older one. It requires the same package name, the
     * release's version code above 88, the same set of signer digests as the installed app, and a
     * minSdk no higher than the device's. A missing applicationInfo counts as unsupported.
     */
    private fun verifyApk(file: File, release: UpdateRelease) { val all=if(Build.VERSION.SDK_INT>=28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION")PackageManager.GET_SIGNATURES; val archive=context.packageManager.getPackageArchiveInfo(file.path,all) ?: throw IllegalArgumentException("الملف ليس تطبيق Android صالحًا"); val current=context.packageManager.getPackageInfo(context.packageName,all); val code=if(Build.VERSION.SDK_INT>=28) archive.longVersionCode else @Suppress("DEPRECATION")archive.versionCode.toLong(); require(archive.packageName==context.packageName && code==release.versionCode && code>88L) { "حزمة التحديث أو رقمها غير مطابقين" }; require(UpdateRules.sameSigner(signatures(current),signatures(archive))) { "توقيع التحديث لا يطابق توقيع التطبيق الحالي" }; require((archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) <= Build.VERSION.SDK_INT) { "التحديث لا يدعم إصدار Android الحالي" } }
    /**
     * Each signer certificate becomes a lowercase SHA-256 hex string, and absent signing data
     * gives an empty set.
     */
    private fun signatures(info: PackageInfo): Set<String> { val values=if(Build.VERSION.SDK_INT>=28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION")info.signatures; return values?.map{MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(Locale.ROOT,byte.toInt() and 0xff) }}?.toSet() ?: emptySet() }
    /**
     * The database counts as healthy only when quick_check returns exactly one row reading ok, and
     * any exception counts as failure. When UpdateRules allows, update.apk is deleted;
     * targetVersion and sha256 are removed only if the file is gone, so a failed delete leaves
     * them for a later try.
     */
    suspend fun cleanupAfterHealthyLaunch() = withContext(Dispatchers.IO) { val ok=runCatching{database.openHelper.readableDatabase.query("PRAGMA quick_check").use{it.moveToFirst()&&it.getString(0)=="ok"&&!it.moveToNext()}}.getOrDefault(false); if(UpdateRules.cleanupAllowed(prefs.getLong("fromVersion",0L),prefs.getLong("targetVersion",0L),88L,ok)){val apk=File(context.cacheDir,"updates/update.apk");if(!apk.exists()||apk.delete()) prefs.edit().remove("targetVersion").remove("sha256").commit()} }
    /**
     * Redirects are not followed, so a 3xx reply fails the 200 check. Connecting waits up to 5 s,
     * and each read waits up to 15 s.
     */
    private fun connection(value: String) = (URL(route(value)).openConnection() as HttpURLConnection).apply { instanceFollowRedirects=false; connectTimeout=5_000; readTimeout=15_000 }
    /**
     * Gives two lowercase hex digits per byte; masking with 0xff keeps negative bytes from
     * sign-extending.
     */
    private fun hex(value: ByteArray) = value.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
    companion object {
        const val FEED = "https://updates.vendor.example/api/client/updates?platform=android&app=pos"
        /**
         * The system property that serves the vendor.example hosts (feed and downloads) from
         * another base, such as http://127.0.0.1:8080 for a stand-in on this machine; unset, the
         * URLs are used as they are.
         */
        const val HOST = "sa.zalmetra.pos.updates.host"

        internal fun route(value: String): String {
            val base = System.getProperty(HOST) ?: return value
            val uri = URI(value)
            val host = uri.host ?: return value
            if (host != "vendor.example" && !host.endsWith(".vendor.example")) return value
            return base.trimEnd('/') + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
        }
    }
}
