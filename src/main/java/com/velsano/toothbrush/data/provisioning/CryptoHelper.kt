/*
 * Runs a Curve25519 key agreement with a device, then encrypts and decrypts UTF-8 strings with
 * AES/CBC/PKCS5Padding, using the agreed secret directly as the key. Calls must follow an order:
 * generateKeyPair, then computeSharedKey or computeSharedKeyFromBase64 with the device's public
 * key, then encrypt or decrypt. Skipping an earlier step throws IllegalStateException. The three
 * key fields are the only shared state, and reset wipes them, so the sequence has to start again
 * after it.
 */
package com.velsano.toothbrush.data.provisioning

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.whispersystems.curve25519.Curve25519

open class CryptoHelper {
    private val curve25519: Curve25519 = Curve25519.getInstance("best")
    /**
     * Volatile makes each write visible to other threads, but a method that reads and writes
     * several fields is not atomic as a whole.
     */
    @Volatile private var privateKey: ByteArray? = null
    @Volatile private var publicKey: ByteArray? = null
    @Volatile private var sharedKey: ByteArray? = null

    open fun generateKeyPair(): ByteArray {
        val keyPair = curve25519.generateKeyPair()
        privateKey = keyPair.privateKey
        publicKey = keyPair.publicKey
        return publicKey!!
    }

    open fun getPublicKeyBase64(): String {
        val pub = publicKey ?: throw IllegalStateException("Key pair not generated")
        return Base64.encodeToString(pub, Base64.NO_WRAP)
    }

    open fun computeSharedKey(devicePublicKey: ByteArray): ByteArray {
        val priv = privateKey ?: throw IllegalStateException("Key pair not generated")
        // Each call replaces the previous shared key.
        sharedKey = curve25519.calculateAgreement(devicePublicKey, priv)
        return sharedKey!!
    }

    open fun computeSharedKeyFromBase64(devicePublicKeyBase64: String): ByteArray {
        val devicePubKey = Base64.decode(devicePublicKeyBase64, Base64.NO_WRAP)
        return computeSharedKey(devicePubKey)
    }

    open fun encryptAes256Cbc(plaintext: String, did: String): ByteArray {
        val key = sharedKey ?: throw IllegalStateException("Shared key not computed")
        // The IV depends only on did, so decrypt must be given the same did that encrypt used.
        val iv = deriveIv(did)
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, AES_ALGORITHM), IvParameterSpec(iv))
        // With PKCS5 padding the output is rounded up to the next 16-byte block: 20 bytes become
        // 32, and 16 bytes also become 32.
        return cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
    }

    open fun encryptToBase64(plaintext: String, did: String): String {
        val encrypted = encryptAes256Cbc(plaintext, did)
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    open fun decryptAes256Cbc(ciphertext: ByteArray, did: String): String {
        val key = sharedKey ?: throw IllegalStateException("Shared key not computed")
        val iv = deriveIv(did)
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, AES_ALGORITHM), IvParameterSpec(iv))
        // A wrong key or did usually fails the padding check here and throws.
        return cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
    }

    // IV is the UTF-8 device id, truncated or padded with '1' to 16 bytes
    private fun deriveIv(did: String): ByteArray {
        val didBytes = did.toByteArray(Charsets.UTF_8)
        // A 4-byte did such as "ab12" fills iv[0..3] and leaves 12 fill bytes after it; a 20-byte
        // did keeps only its first 16 bytes.
        val iv = ByteArray(IV_SIZE) { FILL_BYTE }
        didBytes.copyInto(iv, 0, 0, minOf(didBytes.size, IV_SIZE))
        return iv
    }

    open fun reset() {
        // These are the same arrays that generateKeyPair and computeSharedKey returned, so callers
        // still holding them will see zeros.
        privateKey?.fill(0)
        publicKey?.fill(0)
        sharedKey?.fill(0)
        privateKey = null
        publicKey = null
        sharedKey = null
    }

    companion object {
        private const val IV_SIZE = 16
        private const val FILL_BYTE: Byte = 0x31
        private const val AES_TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val AES_ALGORITHM = "AES"
    }
}
