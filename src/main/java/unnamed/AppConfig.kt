package unnamed

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The program's handling of the secrets it stores: OAuth tokens, the API client secrets and
 * spreadsheet passwords are kept AES-GCM encrypted under the program's key (URL-safe Base64, 16,
 * 24 or 32 bytes) and carried as URL-safe Base64 text, the random 12-byte IV first.
 */
class AppConfig(keyBase64: String) {
    private val key = SecretKeySpec(Base64.getUrlDecoder().decode(keyBase64), "AES")
    private val random = SecureRandom()

    fun encode(plain: String): String {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(iv + cipher.doFinal(plain.toByteArray()))
    }

    /** Null for nothing stored, or for text that this key did not encrypt. */
    fun decode(encoded: String?): String? {
        if (encoded.isNullOrBlank()) return null
        return runCatching {
            val blob = Base64.getUrlDecoder().decode(encoded)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
            }
            String(cipher.doFinal(blob, 12, blob.size - 12))
        }.getOrNull()
    }

    fun encrypt(plain: String): String = encode(plain)

    fun decrypt(encoded: String?): String? = decode(encoded)

    /** A token as it is saved; no token is saved as empty text. */
    fun encryptToken(token: String?): String = token?.let { encode(it) } ?: ""

    /** A saved token as the client sends it. */
    fun decryptToken(token: String): String? = decode(token)
}
