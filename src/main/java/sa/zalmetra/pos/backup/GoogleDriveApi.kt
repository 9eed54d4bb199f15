/*
 * Stores and fetches backup copies in the Google Drive app-data folder through the Drive v3 REST
 * API, implementing DriveBackupApi over HttpsURLConnection. Every request is built by
 * connection(), which adds the bearer token and timeouts and turns off redirects. Most metadata
 * calls then go through json(), which sends an optional body, turns non-2xx codes into
 * DriveFailure and always disconnects. Backup metadata lives in appProperties: begin() writes it
 * with verified "0", markVerified() rewrites the whole set with "1", and parse() turns it back
 * into a DriveCopy. Uploads are resumable: begin() returns a session URL, and upload() continues
 * from the offset the server reports.
 */
package sa.zalmetra.pos.backup

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * The open parameter decides how a URL becomes a connection; by default the URL is opened directly
 * and cast to HttpsURLConnection.
 */
class GoogleDriveApi(
    private val token: String,
    private val open: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
) : DriveBackupApi
{
    // Field mask for file metadata requests; parse() reads every one of these fields.
    private val fields = "id,name,size,appProperties"

    init {
        // The token is placed in an Authorization header, so a CR or LF in it would split the
        // header; a blank token is rejected when the object is built.
        require(token.isNotBlank() && '\r' !in token && '\n' !in token)
    }

    private fun id(value: String): String {
        // Guards file ids before they are spliced into a URL path: only letters, digits,
        // underscore and dash, 10 to 200 characters, pass; anything else throws
        // IllegalArgumentException.
        require(value.matches(Regex("[A-Za-z0-9_-]{10,200}")))
        return value
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun connection(path: String, method: String): HttpsURLConnection =
        (open(URL("https://www.googleapis.com$path"))).also {
            it.requestMethod = method
            // A 3xx is not followed and reaches the caller as a plain status code, which json()
            // turns into DriveFailure.
            it.instanceFollowRedirects = false
            it.connectTimeout = 20_000
            it.readTimeout = 60_000
            it.setRequestProperty("Authorization", "Bearer $token")
        }

    private fun json(connection: HttpsURLConnection, body: JSONObject? = null): JSONObject =
        try {
            if (body != null) {
                val output = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // Fixed-length mode sends the body with a known Content-Length.
                connection.setFixedLengthStreamingMode(output.size)
                connection.outputStream.use { it.write(output) }
            }
            if (connection.responseCode !in 200..299) throw DriveFailure(connection.responseCode)
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // Bodies over two million characters are rejected after reading; an empty body, as
            // from DELETE, yields an empty JSONObject.
            require(text.length <= 2_000_000)
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }

    override suspend fun identity(): DriveIdentity {
        val user = json(connection("/drive/v3/about?fields=user(emailAddress,permissionId)", "GET")).getJSONObject("user")
        return DriveIdentity(user.getString("emailAddress"), user.getString("permissionId")).also {
            // emailAddress must contain '@' and permissionId must not be blank, otherwise
            // IllegalArgumentException.
            require(it.email.contains('@') && it.owner.isNotBlank())
        }
    }

    // Asks Drive for one id in the appDataFolder space, checked with id() before it is returned;
    // begin() sends copy.id as the new file's id.
    override suspend fun reserveId(): String =
        json(connection("/drive/v3/files/generateIds?count=1&space=appDataFolder&type=files", "GET"))
            .getJSONArray("ids").getString(0).also { id(it) }

    // Returns null when appProperties is missing, smcoFormat isn't "1", sha256 isn't 64 lowercase
    // hex characters, or size is missing, not numeric or outside 1..2_147_487_744; for example
    // size "0" gives null. Once those pass, a missing owner, device, keyTag or created, or a
    // non-numeric created, throws instead. verified is true only for exactly "1".
    private fun parse(value: JSONObject): DriveCopy? {
        val props = value.optJSONObject("appProperties") ?: return null
        if (props.optString("smcoFormat") != "1") return null
        val hash = props.optString("sha256")
        val size = value.optString("size").toLongOrNull() ?: return null
        if (!hash.matches(Regex("[a-f0-9]{64}")) || size !in 1L..2_147_487_744L) return null
        return DriveCopy(
            id(value.getString("id")),
            value.getString("name"),
            props.getString("owner"),
            props.getString("device"),
            props.getString("keyTag"),
            hash,
            size,
            props.getString("created").toLong(),
            props.optString("verified") == "1",
        )
    }

    override suspend fun find(id: String): DriveCopy? {
        val connection = connection("/drive/v3/files/${id(id)}?fields=${enc(fields)}", "GET")
        return try {
            // A 404 yields null. Other non-2xx codes throw DriveFailure through json(), and
            // metadata that fails parse() throws an error, so null only means the file is absent.
            if (connection.responseCode == 404) null else parse(json(connection))
                ?: error("ملف Google لا يطابق صيغة النسخ")
        } finally {
            connection.disconnect()
        }
    }

    // Opens a resumable session: the metadata is the POST body, the copy starts with verified "0",
    // and the X-Upload headers announce the media type and the length that upload() must later
    // send. The session URL comes back in the Location header, which must be present and pass
    // validateSession.
    override suspend fun begin(copy: DriveCopy): String {
        val props = JSONObject()
            .put("smcoFormat", "1")
            .put("owner", copy.owner)
            .put("device", copy.device)
            .put("keyTag", copy.keyTag)
            .put("sha256", copy.hash)
            .put("created", copy.created.toString())
            .put("verified", "0")
        val body = JSONObject()
            .put("id", id(copy.id))
            .put("name", copy.name)
            .put("parents", JSONArray().put("appDataFolder"))
            .put("appProperties", props)
            .toString().toByteArray(Charsets.UTF_8)
        val connection = connection("/upload/drive/v3/files?uploadType=resumable&fields=${enc(fields)}", "POST")
        return try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("X-Upload-Content-Type", "application/octet-stream")
            connection.setRequestProperty("X-Upload-Content-Length", copy.bytes.toString())
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode !in 200..299) throw DriveFailure(connection.responseCode)
            requireNotNull(connection.getHeaderField("Location")).also {
                validateSession(it)
            }
        } finally {
            connection.disconnect()
        }
    }

    override suspend fun upload(session: String, file: File): Boolean {
        validateSession(session)
        val sessionUrl = URI(session)
        // Only the path and query are kept, because connection() adds the fixed host in front of
        // them.
        val sessionPath = "${sessionUrl.rawPath}?${sessionUrl.rawQuery}"
        var offset = 0L
        // Ask the server how much of the file it already holds before resuming.
        val status = connection(sessionPath, "PUT")
        try {
            status.doOutput = true
            status.setFixedLengthStreamingMode(0)
            status.setRequestProperty("Content-Range", "bytes */${file.length()}")
            status.outputStream.close()
            when (status.responseCode) {
                200, 201 -> return true
                308 -> status.getHeaderField("Range")?.let {
                    val end = Regex("bytes=0-(\\d+)").matchEntire(it)?.groupValues?.get(1)
                        ?: error("رد استكمال الرفع غير صالح")
                    offset = end.toLong() + 1
                }
                404, 410 -> return false
                else -> throw DriveFailure(status.responseCode)
            }
        } finally {
            status.disconnect()
        }
        // The offset must fall before the end of the file, so an empty file, or a server claiming
        // every byte without answering 200, fails here.
        require(offset in 0 until file.length())
        val connection = connection(sessionPath, "PUT")
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.setRequestProperty("Content-Range", "bytes $offset-${file.length() - 1}/${file.length()}")
            connection.setFixedLengthStreamingMode(file.length() - offset)
            FileInputStream(file).use { source ->
                var toSkip = offset
                while (toSkip > 0) {
                    // skip may move fewer bytes than asked, so the loop repeats; a result of zero
                    // fails the check instead of looping forever.
                    val skipped = source.skip(toSkip)
                    check(skipped > 0)
                    toSkip -= skipped
                }
                connection.outputStream.use { target ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked once per 64 KiB chunk, so a cancelled coroutine stops
                        // mid-transfer with CancellationException.
                        currentCoroutineContext().ensureActive()
                        val count = source.read(buffer)
                        if (count < 0) break
                        target.write(buffer, 0, count)
                    }
                }
            }
            if (connection.responseCode !in listOf(200, 201)) {
                throw DriveFailure(connection.responseCode)
            }
            return true
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        fun validateSession(value: String) {
            val url = URI(value)
            require(url.scheme == "https" && url.host == "www.googleapis.com" &&
                url.port in listOf(-1, 443) && url.userInfo == null && url.fragment == null &&
                url.path == "/upload/drive/v3/files") { "عنوان جلسة الرفع غير صالح" }
        }
    }

    override suspend fun download(id: String, file: File) {
        // An existing file is refused before the try block, so it is never deleted. Any exception
        // after that deletes the partly written file and is rethrown.
        require(!file.exists())
        val connection = connection("/drive/v3/files/${id(id)}?alt=media", "GET")
        try {
            if (connection.responseCode != 200) throw DriveFailure(connection.responseCode)
            connection.inputStream.use { source ->
                FileOutputStream(file).use { target ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val count = source.read(buffer)
                        if (count < 0) break
                        total += count
                        // Caps the download at the same upper bound that parse() accepts for size.
                        require(total <= 2_147_487_744L)
                        target.write(buffer, 0, count)
                    }
                }
            }
        } catch (error: Exception) {
            file.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    // PATCH replaces appProperties with a full set rebuilt from copy, with verified "1", rather
    // than values read back from Drive.
    override suspend fun markVerified(copy: DriveCopy) {
        val props = JSONObject()
            .put("smcoFormat", "1")
            .put("owner", copy.owner)
            .put("device", copy.device)
            .put("keyTag", copy.keyTag)
            .put("sha256", copy.hash)
            .put("created", copy.created.toString())
            .put("verified", "1")
        json(
            connection("/drive/v3/files/${id(copy.id)}?fields=id", "PATCH"),
            JSONObject().put("appProperties", props),
        )
    }

    // Reads pages of up to 100 files, for at most 100 pages; if a nextPageToken is still left
    // after the 100th page, an error is thrown instead of returning a partial list. Files that
    // fail parse() are skipped.
    override suspend fun list(): List<DriveCopy> {
        val output = mutableListOf<DriveCopy>()
        var pageToken = ""
        repeat(100) {
            val query = "'appDataFolder' in parents and trashed = false and " +
                "appProperties has { key='smcoFormat' and value='1' }"
            val response = json(
                connection(
                    "/drive/v3/files?spaces=appDataFolder&pageSize=100&q=${enc(query)}&fields=${enc("nextPageToken,files($fields)")}" +
                        if (pageToken.isBlank()) "" else "&pageToken=${enc(pageToken)}",
                    "GET",
                ),
            )
            val files = response.getJSONArray("files")
            for (index in 0 until files.length()) parse(files.getJSONObject(index))?.let(output::add)
            pageToken = response.optString("nextPageToken")
            if (pageToken.isBlank()) return output
        }
        error("عدد النسخ كبير؛ لم تُحذف أي نسخة")
    }

    override suspend fun delete(id: String) {
        // Any non-2xx code, including 404 for a file that is already gone, throws DriveFailure.
        json(connection("/drive/v3/files/${id(id)}", "DELETE"))
    }
}
