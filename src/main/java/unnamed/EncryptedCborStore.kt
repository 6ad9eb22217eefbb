package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.createParentDirectories
import kotlin.io.path.nameWithoutExtension
import kotlinx.serialization.KSerializer
import kotlinx.serialization.cbor.Cbor
import uk.co.norviria.common.log.Log

/**
 * Writes and reads files atomically using a temp + rename pattern
 * over AES-GCM encrypted CBOR.
 *
 * The 96-bit IV is prepended to the ciphertext and read back before decryption.
 */
object EncryptedCborStore {

    private val cbor = Cbor {
        // A migration-tolerant decode.
        ignoreUnknownKeys = true
    }

    private val secureRandom = SecureRandom()

    /**
     * Atomically writes [data] to [path] as an AES-GCM encrypted CBOR blob.
     * Writes to a temp file then renames so the target is never partially written.
     */
    fun <T> write(path: Path, data: T, serializer: KSerializer<T>, key: ByteArray) {
        // A fresh random 12-byte IV per write; reusing an IV under the same GCM key breaks
        // confidentiality and authentication.
        val iv = ByteArray(12).also { secureRandom.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }
        // Layout is IV then ciphertext plus 16-byte tag: 100 bytes of CBOR give a 128-byte file.
        val blob = iv + cipher.doFinal(cbor.encodeToByteArray(serializer, data))

        // Atomic: write to a backup copy + a new file then rename.
        val baseName = path.nameWithoutExtension
        val tmpPath = path.parent.resolve("$baseName.new")
        val bakPath = path.parent.resolve("$baseName.bak")
        tmpPath.createParentDirectories()
        Files.write(tmpPath, blob)
        // The previous file is kept as .bak; if the process stops before the next move, the target
        // is absent but .bak holds the last version.
        if (Files.exists(path)) Files.move(path, bakPath, StandardCopyOption.REPLACE_EXISTING)
        Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Decrypts and deserialises the file at [path].
     * Returns null if the file does not exist or decryption/deserialisation fails.
     */
    fun <T> read(path: Path, serializer: KSerializer<T>, key: ByteArray): T? {
        if (!Files.exists(path)) return null
        return runCatching {
            val blob = Files.readAllBytes(path)
            // Decryption fails on a wrong key or altered bytes; any failure is logged and gives
            // null.
            check(blob.size > 12) { "File too short to contain IV + ciphertext" }
            val iv = blob.sliceArray(0 until 12)
            val ciphertext = blob.sliceArray(12 until blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            }
            cbor.decodeFromByteArray(serializer, cipher.doFinal(ciphertext))
        }.onFailure { e ->
            Log.e("EncryptedCborStore: failed to decrypt $path: $e")
        }.getOrNull()
    }
}
