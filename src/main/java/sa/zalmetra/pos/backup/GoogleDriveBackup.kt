/*
 * Runs encrypted Google Drive backups and restores for an authorized admin, and keeps account
 * linking, schedule and retry state in a private SharedPreferences file. Every public operation
 * switches to the IO dispatcher and holds one mutex, so linking, configuring, running and
 * restoring never overlap. A run exports and verifies a local archive, encrypts it into one outbox
 * file and records it as a pending copy. It then reserves a Drive ID, uploads through a session,
 * downloads the result to compare hash and size, marks it verified and prunes older copies.
 * Failures keep the pending copy for a backoff retry, and each change republishes status through a
 * StateFlow.
 */
package sa.zalmetra.pos.backup

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.BuildConfig
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

/**
 * The Drive API factories, the ready check, the snapshot writer and the network check are
 * constructor parameters with defaults. Because configured defaults to false, ready is false
 * unless a caller supplies it, and runDue then returns without doing anything.
 */
class GoogleDriveBackup(
    private val context: Context,
    private val db: AppDatabase,
    private val backup: BackupService,
    private val keys: CloudBackupKeys = CloudBackupKeyVault(context),
    private val apiForAccount: suspend (String) -> DriveBackupApi = { email ->
        googleDriveSilentApi(context, email)
    },
    private val apiForToken: (String) -> DriveBackupApi = { token ->
        GoogleDriveApi(token)
    },
    private val configured: () -> Boolean = { BuildConfig.GOOGLE_DRIVE_CONFIGURED },
    private val snapshot: (suspend (File) -> Unit)? = null,
    private val networkAllowed: (Boolean) -> Boolean = { wifiOnly ->
        CloudBackupJob.networkAllowed(context, wifiOnly)
    }
) {
    // Keys used here are email, owner, actor, days, wifi, success, error, pending, device and
    // last. Writes that matter use commit() inside check, so a failed disk write throws instead of
    // being lost silently.
    private val prefs = context.getSharedPreferences("google-drive-backup", Context.MODE_PRIVATE)
    // The Mutex is not reentrant, which is why runNow authorizes before calling runDue rather than
    // taking the lock itself.
    private val mutex = Mutex()

    // The pending encrypted copy is kept outside the cache directory.
    private val directory = File(context.noBackupFilesDir, "drive-backup-outbox").apply { mkdirs() }
    // Only one encrypted copy can be pending at a time, and its size and hash are recorded in the
    // pending JSON so later runs can detect changes.
    private val encrypted = File(directory, "pending.smco")
    // The status is loaded once at construction and replaced only through refresh() or a temporary
    // running copy.
    private val mutable = MutableStateFlow(read())
    val status: StateFlow<CloudBackupStatus> = mutable.asStateFlow()
    // Evaluated on every access, so a change in configuration takes effect without rebuilding this
    // object.
    val ready: Boolean get() = configured()

    private fun pending() = prefs.getString("pending", null)?.let(PendingDriveCopy::parse)

    // Missing keys fall back to an empty account, schedule 0 (off), Wi-Fi only and no success
    // time. A missing pending copy counts as 0 attempts, so exhaustion means at least MAX_ATTEMPTS
    // failed attempts have been recorded.
    private fun read(): CloudBackupStatus {
        val pendingCopy = pending()
        return CloudBackupStatus(
            email = prefs.getString("email", "").orEmpty(),
            days = prefs.getInt("days", 0),
            wifiOnly = prefs.getBoolean("wifi", true),
            hasKey = keys.tag().isNotBlank(),
            lastSuccess = prefs.getLong("success", 0L),
            error = prefs.getString("error", "").orEmpty(),
            pending = prefs.contains("pending"),
            paused = (pendingCopy?.attempts ?: 0) >= MAX_ATTEMPTS
        )
    }

    // read() never sets busy, so calling this also clears the busy flag set by runDue or
    // restore.
    private fun refresh() { mutable.value = read() }

    // The user must exist, be active, have the ADMIN role and hold the BACKUP permission;
    // otherwise require throws IllegalArgumentException.
    private suspend fun authorize(userId: String) {
        val user = db.securityDao().findUserById(userId)
        require(user != null && user.isActive && user.role == "ADMIN" && AccessControl.has(user, AppPermission.BACKUP)) {
            "النسخ السحابي لمدير النظام المخول بالنسخ فقط"
        }
    }

    // The pending state is written synchronously before the next network step, so a crash or kill
    // leaves a record from which the run can resume.
    private fun commitPending(value: PendingDriveCopy) {
        check(prefs.edit().putString("pending", value.json().toString()).commit())
    }

    // BackupService takes content URIs, so local files are exposed through the app's FileProvider
    // authority.
    private fun uri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    // Each call creates a fresh random directory, and check(mkdirs()) throws if it cannot be
    // created; callers delete it in a finally block.
    private fun working(): File =
        File(context.cacheDir, "backups/drive-${UUID.randomUUID()}").apply { check(mkdirs()) }

    suspend fun saveRecoveryCode(userId: String, code: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            authorize(userId)
            // The decoded key bytes are zeroed in the finally block even when the key-tag check
            // rejects them.
            val local = CloudBackupCrypto.decode(code)
            try {
                val pendingCopy = pending()
                // A pending copy must stay decryptable with the saved key.
                require(pendingCopy?.keyTag == null || pendingCopy.keyTag == CloudBackupCrypto.keyTag(local))
                keys.save(local)
            } finally { local.fill(0) }
            refresh()
        }
    }

    // The identity comes from an API built directly from the supplied token, and it provides both
    // the account email and the owner that later runs compare against.
    suspend fun link(userId: String, token: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            authorize(userId)
            check(ready)
            val api = apiForToken(token)
            val identity = api.identity()
            val pendingCopy = pending()
            require(pendingCopy == null || pendingCopy.owner == null || pendingCopy.owner == identity.owner) {
                "توجد نسخة معلقة لحساب آخر؛ أعد ربط حسابها لإكمالها أولًا"
            }
            // Linking turns automatic backups off until they are configured again.
            check(
                prefs.edit()
                    .putString("email", identity.email)
                    .putString("owner", identity.owner)
                    .putString("actor", userId)
                    .putInt("days", 0)
                    .putLong(
                        "success",
                        if (prefs.getString("owner", "") == identity.owner) {
                            // The last success time is kept only when the same owner is relinked;
                            // a different owner starts at 0, so its first scheduled run counts as
                            // due.
                            prefs.getLong("success", 0L)
                        } else {
                            0L
                        }
                    )
                    .remove("error").commit()
            )
            // Passing false disables the scheduled job, which matches days being set to 0 above.
            CloudBackupJob.schedule(context, false, true); refresh()
        }
    }

    suspend fun configure(userId: String, days: Int, wifi: Boolean) = withContext(Dispatchers.IO) {
        mutex.withLock {
            authorize(userId)
            // A value of 0 turns scheduling off and skips the readiness, account and key checks
            // below.
            require(days in setOf(0, 1, 7, 30))
            if (days > 0) {
                check(ready)
                check(read().email.isNotBlank()) { "اربط حساب Google أولًا" }
                // The recovery key must be readable before the schedule is enabled.
                keys.read().fill(0)
            }
            check(prefs.edit().putInt("days", days).putBoolean("wifi", wifi).putString("actor", userId).commit())
            CloudBackupJob.schedule(context, days > 0, wifi); refresh()
        }
    }

    // The account, owner and success time are cleared, but the pending copy, device ID and
    // recovery key stay, so a pending copy can only be finished by relinking its owner.
    suspend fun disconnect(userId: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            authorize(userId)
            check(prefs.edit().putInt("days", 0).remove("email").remove("owner")
                .remove("actor").putLong("success", 0L).remove("error").commit())
            CloudBackupJob.schedule(context, false, true); refresh()
        }
    }

    // The caller is authorized outside the lock. Forcing bypasses the schedule and backoff gates
    // and makes the caller the actor.
    suspend fun runNow(userId: String) = withContext(Dispatchers.IO) { authorize(userId); runDue(true, userId) }

    suspend fun runDue(force: Boolean = false, explicitActor: String? = null) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // These early returns complete normally without recording an error or changing status.
            if (!ready) return@withLock
            val current = read()
            val now = System.currentTimeMillis()
            val pendingCopy = pending()
            if (!force) {
                // Scheduled runs only proceed when enabled and due.
                if (current.days == 0) return@withLock
                // With a pending copy the due date is ignored, and the attempt count and
                // next-attempt time decide instead.
                if (pendingCopy == null && !ScheduledBackup.due(current.lastSuccess, current.days, now)) return@withLock
                if (pendingCopy != null) {
                    // After MAX_ATTEMPTS failures, scheduled runs stop, and only a forced run
                    // (which resets attempts to 1 on failure) tries again.
                    if (pendingCopy.attempts >= MAX_ATTEMPTS || pendingCopy.nextAttempt > now) return@withLock
                }
            }
            val actor = explicitActor ?: prefs.getString("actor", "").orEmpty()
            // Scheduled runs act as the admin who last linked or configured the backup.
            authorize(actor)
            val owner = prefs.getString("owner", "").orEmpty()
            check(current.email.isNotBlank() && owner.isNotBlank()) { "اربط حساب Google أولًا" }
            // A disallowed network only records a waiting message and returns, and the pending
            // copy and its attempt count stay unchanged.
            if (!networkAllowed(current.wifiOnly)) {
                prefs.edit()
                    .putString("error", "بانتظار اتصال مناسب لإعداد الشبكة المختار")
                    .commit()
                refresh()
                return@withLock
            }
            mutable.value = current.copy(busy = true)

            try {
                // A retry reuses the existing encrypted file, ID and session instead of taking a
                // new snapshot.
                var copy = pendingCopy ?: run {
                    val workDir = working()
                    try {
                        val zip = File(workDir, "snapshot.zip")
                        val exportUri = uri(zip)
                        // When supplied, the snapshot hook writes the archive directly in place of
                        // BackupService.export.
                        snapshot?.invoke(zip) ?: backup.export(exportUri)
                        // The export is verified before it is encrypted for upload.
                        backup.verifyExport(exportUri)
                        val key = keys.read()
                        try {
                            // Any stale outbox file is removed first, so the recorded hash always
                            // describes the file written here.
                            if (encrypted.exists()) check(encrypted.delete())
                            CloudBackupCrypto.encrypt(zip, encrypted, key)
                        } finally { key.fill(0) }
                        // The device ID is generated once and persisted, so copies from this
                        // installation share it for pruning.
                        val storedDevice = prefs.getString("device", null) ?: UUID.randomUUID().toString()
                            .also { check(prefs.edit().putString("device", it).commit()) }
                        // The ID stays empty until Drive reserves one, and the record is committed
                        // before any network call.
                        PendingDriveCopy(
                            id = "",
                            owner = prefs.getString("owner", "").orEmpty(), device = storedDevice,
                            keyTag = keys.tag(), hash = CloudBackupCrypto.sha256(encrypted),
                            bytes = encrypted.length(), created = now
                        ).also(::commitPending)
                    } finally { workDir.deleteRecursively() }
                }
                // A pending copy whose outbox file is missing or changed is rejected rather than
                // replaced with a new file.
                require(encrypted.isFile && encrypted.length() == copy.bytes && CloudBackupCrypto.sha256(encrypted) == copy.hash) { "ملف النسخة المعلقة مفقود أو تغير؛ لن يُرسل ملف بديل" }
                val api = apiForAccount(current.email)
                // The linked account must still own the pending copy.
                require(api.identity().owner == copy.owner) { "حساب Google لا يطابق النسخة المعلقة" }
                if (copy.id.isBlank()) {
                    // The reserved ID is persisted at once, so retries upload to the same ID and
                    // never create a second remote file.
                    copy = copy.copy(id = api.reserveId()); commitPending(copy)
                }
                // If an earlier attempt already completed the upload, find returns the file and
                // the upload is skipped.
                var remote = api.find(copy.id)
                if (remote == null) {
                    if (copy.session.isBlank()) {
                        copy = copy.copy(session = api.begin(copy.remote())); commitPending(copy)
                    }
                    // upload returning false counts as a rejected session, and only one fresh
                    // session is tried before check fails.
                    if (!api.upload(copy.session, encrypted)) {
                        // If the stored session is rejected, start one fresh session for the same ID and retry.
                        copy = copy.copy(session = api.begin(copy.remote())); commitPending(copy)
                        check(api.upload(copy.session, encrypted))
                    }
                    // Null here becomes the requireNotNull failure below, which keeps the same ID
                    // for the next attempt.
                    remote = api.find(copy.id)
                }
                val verify = requireNotNull(remote) { "لم يؤكد Google اكتمال ملف النسخة؛ ستتم مراجعته بنفس المعرف" }.also {
                    require(
                        it.owner == copy.owner && it.device == copy.device && it.keyTag == copy.keyTag &&
                            it.hash == copy.hash && it.bytes == copy.bytes
                    ) { "ملف Google لا يطابق النسخة؛ لم تحذف النسخ السابقة" }
                    val workDir = working()
                    try {
                        val downloaded = File(workDir, "verified.smco")
                        // The uploaded file is downloaded and compared before it is marked verified.
                        api.download(copy.id, downloaded)
                        require(downloaded.length() == copy.bytes && CloudBackupCrypto.sha256(downloaded) == copy.hash) {
                            "فشل التحقق من النسخة المرفوعة"
                        }
                    } finally { workDir.deleteRecursively() }
                    // The copy is marked verified only after its metadata matches and the
                    // downloaded bytes match the recorded size and hash.
                    api.markVerified(it)
                }
                // The whole remote record must equal the checked one with verified set, so any
                // other field that differs also fails the run.
                require(api.find(copy.id) == verify.copy(verified = true)) {
                    "لم يؤكد Google علامة التحقق؛ ستراجع النسخة بنفس المعرف"
                }
                // Success is committed and the pending record removed before the outbox file is
                // deleted.
                check(
                    prefs.edit().putLong("success", System.currentTimeMillis()).putString("last", copy.id)
                        .remove("pending").remove("error").commit()
                )
                encrypted.delete()
                // For example, with ten matching verified copies, sorting newest first and
                // dropping seven leaves the three oldest to delete, and the new copy is never
                // deleted. A failed cleanup only records a message and still counts as success.
                try {
                    api.list()
                        // Keep the seven newest verified copies of this owner, device and key.
                        .filter { it.verified && it.owner == copy.owner && it.device == copy.device && it.keyTag == copy.keyTag }
                        .sortedByDescending { it.created }.drop(7)
                        .forEach { old -> if (old.id != copy.id) api.delete(old.id) }
                } catch (cleanup: CancellationException) { throw cleanup }
                catch (cleanup: Exception) { prefs.edit().putString("error", "النسخة الجديدة سليمة؛ تعذر تنظيف بعض النسخ القديمة").commit() }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // If the failure came before a pending copy was committed (for example in export),
                // no backoff is stored, and the next scheduled run checks whether a backup is due
                // again.
                val failing = pending()
                if (failing != null) {
                    val attempts = if (force) 1 else failing.attempts + 1
                    // The delay doubles from one minute: with attempts = 3, 60000 shl 2 = 240000
                    // ms (4 minutes); with 8, the shift is 7 and the delay is 128 minutes. The
                    // result is capped at 6 hours.
                    val delayMs = (60_000L shl (attempts - 1).coerceIn(0, 8)).coerceAtMost(6L * 60L * 60_000L)
                    commitPending(
                        failing.copy(
                            attempts = attempts,
                            nextAttempt = System.currentTimeMillis() + delayMs
                        )
                    )
                    // A retry job is scheduled only while attempts remain and automatic backups
                    // are enabled.
                    if (attempts < MAX_ATTEMPTS && current.days > 0) {
                        CloudBackupJob.retry(context, current.wifiOnly, delayMs)
                    }
                }
                // Only DriveReauthorization and DriveFailure messages are shown; other exceptions
                // get a generic message, and the exception is always rethrown.
                val diagnostic = if (e is DriveReauthorization || e is DriveFailure) e.message
                else "لم تكتمل النسخة السحابية؛ النسخة المعلقة والنسخ السابقة محفوظة. تحقق من الشبكة والمساحة والصلاحيات."
                prefs.edit().putString("error", diagnostic).commit()
                throw e
            } finally { refresh() }
        }
    }

    // Lists verified copies of the linked owner from every device and key, newest first, unlike
    // pruning, which is limited to this device and key.
    suspend fun copies(userId: String): List<DriveCopy> = withContext(Dispatchers.IO) {
        mutex.withLock {
            authorize(userId)
            check(ready)
            val linked = read().email
            val api = apiForAccount(linked)
            val owner = prefs.getString("owner", "")
            // The stored owner must still match the account the token belongs to.
            require(api.identity().owner == owner)
            // Only verified copies of the linked owner are listed, newest first.
            api.list()
                .filter { it.owner == owner && it.verified }
                .sortedByDescending { it.created }
        }
    }

    suspend fun restore(userId: String, copy: DriveCopy, code: String, fiscalDeviceChange: Boolean) =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                authorize(userId)
                check(ready)
                val linked = read().email
                val key = CloudBackupCrypto.decode(code)
                val workDir = working()
                try {
                    mutable.value = read().copy(busy = true)
                    val api = apiForAccount(linked)
                    val linkedOwner = prefs.getString("owner", "")
                    val identity = api.identity()
                    require(identity.owner == linkedOwner && copy.owner == linkedOwner)
                    // The given copy must exactly equal the current remote record and be verified,
                    // so a stale listing is rejected.
                    val remote = requireNotNull(api.find(copy.id)); require(remote == copy && remote.verified)
                    val downloaded = File(workDir, "download.smco")
                    api.download(copy.id, downloaded)
                    require(downloaded.length() == copy.bytes && CloudBackupCrypto.sha256(downloaded) == copy.hash) {
                        "النسخة السحابية تغيرت أو لم تكتمل"
                    }
                    // The key tag is checked after the download and before decryption, so a wrong
                    // code fails without decrypting anything.
                    require(CloudBackupCrypto.keyTag(key) == copy.keyTag) { "مفتاح الاستعادة لا يطابق هذه النسخة" }
                    val plain = File(workDir, "restore.zip")
                    CloudBackupCrypto.decrypt(downloaded, plain, key)
                    // The decrypted archive is verified and the user checked again before staging.
                    val restoreUri = uri(plain)
                    backup.verifyExport(restoreUri)
                    // The user is authorized again immediately before staging, because the
                    // download and verification can take a long time.
                    authorize(userId)
                    backup.stageRestore(restoreUri, fiscalDeviceChange, userId)
                } finally {
                    // The key is zeroed, temporary files are deleted and the running flag is
                    // cleared on every exit path.
                    key.fill(0); workDir.deleteRecursively(); refresh()
                }
            }
        }

    // Both the scheduled-retry limit and the exhausted status compare against this value.
    private companion object { const val MAX_ATTEMPTS = 8 }
}
