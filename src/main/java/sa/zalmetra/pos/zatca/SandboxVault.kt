/*
 * Keeps the records of one fiscal unit (onboarding, completion, renewal, archived cycles) as JSON,
 * one AtomicFile a key under noBackupFilesDir/<namespace>, each encrypted with AES-256 GCM under a
 * key of the Android Keystore that belongs to the namespace. The key name is bound as additional
 * data, so a record copied under another key fails to open. hex and sha are the digests the
 * signing code uses: sha is SHA-256, hex its lowercase hex text.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SandboxVault(context: Context, val namespace: String) {
    private val folder = File(context.noBackupFilesDir, namespace)

    // Keys are fixed names such as "onboarding" or "cycle-<uuid>"; anything else could leave the
    // folder.
    private fun file(key: String): AtomicFile {
        require(key.matches(Regex("[A-Za-z0-9_-]{1,120}")))
        return AtomicFile(File(folder, "$key.json"))
    }

    fun exists(key: String): Boolean = file(key).baseFile.exists()

    fun json(key: String): JSONObject {
        val stored = JSONObject(String(file(key).readFully(), Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, Base64.getDecoder().decode(stored.getString("iv"))))
        cipher.updateAAD(key.toByteArray())
        return JSONObject(String(cipher.doFinal(Base64.getDecoder().decode(stored.getString("value"))), Charsets.UTF_8))
    }

    fun putJson(key: String, value: JSONObject) {
        val store = file(key)
        folder.mkdirs()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        cipher.updateAAD(key.toByteArray())
        val data = JSONObject()
            .put("iv", Base64.getEncoder().encodeToString(cipher.iv))
            .put("value", Base64.getEncoder().encodeToString(cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))))
        val output = store.startWrite()
        try {
            output.write(data.toString().toByteArray())
            store.finishWrite(output)
        } catch (error: Exception) {
            // The previous record stays in place.
            store.failWrite(output)
            throw error
        }
    }

    // With create false a missing Keystore entry throws: a new key could not open the records.
    private fun key(create: Boolean): SecretKey {
        val alias = "smco-$namespace"
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keys.containsAlias(alias)) return keys.getKey(alias, null) as SecretKey
        check(create) { "مفتاح خزنة الوحدة غير موجود على هذا الجهاز" }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        fun sha(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)

        fun sha256Hex(value: ByteArray): String = sha(value).joinToString("") { "%02x".format(it) }
    }
}
