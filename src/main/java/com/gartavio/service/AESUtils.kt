package com.gartavio.service

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES (CBC, PKCS5 padding) for what the app keeps in its preferences: the PIN and the private key.
 * Each encryption draws a fresh IV, which is stored in front of the cipher text; the whole is Base64.
 */
object AESUtils {

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_SIZE = 16
    private val keyBytes = byteArrayOf(
        0x50, 0x48, 0x4d, 0x2d, 0x77, 0x61, 0x6c, 0x6c,
        0x65, 0x74, 0x2d, 0x70, 0x72, 0x65, 0x66, 0x73
    )

    fun encrypt(cleartext: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(cleartext.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Throws for text that encrypt did not make, such as the "none" that callers read for a
     * missing preference.
     */
    fun decrypt(encrypted: String?): String {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }
}
