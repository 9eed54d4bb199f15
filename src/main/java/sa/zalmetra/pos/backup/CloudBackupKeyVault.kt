/*
 * Keeps one backup key on the device, encrypted under an AES-256 GCM key in the Android Keystore,
 * as a JSON file of tag, IV and ciphertext in an AtomicFile under the no-backup directory. save
 * derives the tag from the key, rejects a key whose tag differs from the stored one, creates the
 * Keystore key if needed and writes the file. read uses only an existing Keystore key, decrypts,
 * and checks the result's tag against the stored tag. tag() gives an empty string while no file
 * exists, which is what lets the first save through.
 */
package sa.zalmetra.pos.backup

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class CloudBackupKeyVault(context: Context) : CloudBackupKeys {
    private val file = AtomicFile(File(context.noBackupFilesDir, "drive-backup-key.json"))
    private val alias = ALIAS

    private fun json(): JSONObject = JSONObject(file.openRead().reader().use { it.readText() })

    override fun tag(): String = if (file.baseFile.exists()) json().getString("tag") else ""

    /**
     * With create false, a missing Keystore entry throws IllegalStateException instead of making a
     * new key, since a fresh key could never decrypt the stored value.
     */
    private fun wrappingKey(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(alias)) return store.getKey(alias, null) as SecretKey
        if (!create) error("أدخل مفتاح الاستعادة المحفوظ لديك لإصلاح حماية النسخ على هذا الجهاز")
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

    override fun read(): ByteArray {
        val root = json()
        val saved = root.getString("tag")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE, wrappingKey(false),
            GCMParameterSpec(128, Base64.getDecoder().decode(root.getString("iv")))
        )
        // The tag is bound as additional authenticated data, so editing the stored tag makes
        // doFinal fail its GCM check.
        cipher.updateAAD(saved.toByteArray())
        val key = cipher.doFinal(Base64.getDecoder().decode(root.getString("value")))
        if (CloudBackupCrypto.keyTag(key) != saved) error("Check failed.")
        return key
    }

    override fun save(key: ByteArray) {
        val tag = CloudBackupCrypto.keyTag(key)
        val current = tag()
        // Saving the same key again passes, because equal keys give equal tags.
        require(current.isBlank() || current == tag) { "هذا المفتاح يختلف عن مفتاح النسخ الحالي؛ لن يُستبدل تلقائيًا" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates one; it is read back from cipher.iv when the
        // JSON is built.
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey(true))
        cipher.updateAAD(tag.toByteArray())
        val data = JSONObject()
            .put("tag", tag)
            .put("iv", Base64.getEncoder().encodeToString(cipher.iv))
            .put("value", Base64.getEncoder().encodeToString(cipher.doFinal(key)))
        val output = file.startWrite()
        try {
            output.write(data.toString().toByteArray())
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial write, leaving any earlier key file untouched before
            // the exception is rethrown.
            file.failWrite(output)
            throw error
        }
    }

    private companion object {
        const val ALIAS = "smco-drive-backup-wrap-v1"
    }
}
