/*
 * Signs and checks authority messages with ECDSA on the P-256 curve of a fixed public key, and
 * seals SOS reports so that only the holder of the matching private key can read them. Alerts and
 * shelters are first flattened by alertPayload and shelterPayload into pipe-separated text with
 * rounded coordinates. The signer and the verifier must build the identical string. A private key
 * is accepted only after a probe signature made with it verifies against the fixed public key; it
 * is then kept as Base64 in private preferences and parsed again on every use. An SOS report
 * becomes one Base64 envelope holding an ephemeral point, an IV and AES-GCM ciphertext.
 */
package de.jalvovan.notfallinfo.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Signaturen (ECDSA P-256, SHA256withECDSA) und SOS-Verschlüsselung für die Behörde.
 *
 * Jede App prüft mit dem öffentlichen Schlüssel der Kreisbehörde. Den privaten Schlüssel erhalten
 * nur Einsatzkräfte; er wird erst gespeichert, wenn er zu diesem öffentlichen Schlüssel passt.
 */
class CryptoManager(context: Context) {

    /**
     * The payload builders and roundCoord sit in the companion so callers can build the signed
     * text without an instance. Rounding matters because the signature covers the text: 50.950001
     * rounds to 50.95 and still verifies. The radius keeps one decimal, so Math.round(3.04 * 10.0)
     * / 10.0 gives 3.0.
     */
    companion object {
        private const val TAG = "CryptoManager"
        private const val PREFS_NAME = "jalvovan_crypto"
        /**
         * Preference key under which the imported private key is kept as trimmed Base64 text.
         */
        private const val KEY_PRIVATE = "authority_private_key"
        private const val SIGN_ALGORITHM = "SHA256withECDSA"
        /**
         * The GCM nonce length; together with POINT_BYTES it fixes the byte offsets of the SOS
         * envelope.
         */
        private const val GCM_IV_BYTES = 12
        /**
         * Size of an uncompressed P-256 point: one prefix byte plus two 32-byte coordinates, 1 +
         * 32 + 32 = 65.
         */
        private const val POINT_BYTES = 65

        /** Öffentlicher Schlüssel der Kreisbehörde (X.509, Base64). */
        const val AUTHORITY_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9MiR5Qs6FOxg5mPjaT1KQ5NyEgB6eboH2JHqxve6u5S6b+AevTg8h2z8DQC9B9zsOIqakVaRVrsPkYricd6WIw=="

        /**
         * Signierter Text einer Meldung: alle Angaben außer der TTL, die jede Weiterleitung senkt.
         * Koordinaten und Radius gerundet wie im Schwarm-Paket.
         */
        fun alertPayload(id: Long, ts: String, msg: String, reg: String, lat: Double, lon: Double, rad: Double): String =
            "$id|$ts|$msg|$reg|${roundCoord(lat)}|${roundCoord(lon)}|${Math.round(rad * 10.0) / 10.0}"

        /** Signierter Text einer Notunterkunft mit allen Angaben, die sie zeigt. */
        fun shelterPayload(id: Long, ts: String, name: String, addr: String, info: String, cap: String, lat: Double, lon: Double): String =
            "$id|$ts|$name|$addr|$info|$cap|${roundCoord(lat)}|${roundCoord(lon)}"

        /** Auf 5 Nachkommastellen (etwa 1 m), wie Schwarm-Pakete und signierte Texte sie tragen. */
        fun roundCoord(v: Double): Double = Math.round(v * 100000.0) / 100000.0
    }

    /**
     * Private-mode preferences that hold only the imported key; every read goes through
     * loadPrivateKey.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Parsed once, on first use, from the X.509 constant. Its curve parameters also define the
     * ephemeral keys in encryptSosForAuthority and the points rebuilt in decodePoint.
     */
    private val authorityKey: ECPublicKey by lazy {
        KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(decode(AUTHORITY_PUBLIC_KEY))) as ECPublicKey
    }

    /**
     * Trims surrounding whitespace, so a key pasted or scanned with a trailing newline still
     * decodes. Android's Base64.decode throws IllegalArgumentException on bad input, and the
     * callers turn that into false or null.
     */
    private fun decode(b64: String): ByteArray = Base64.decode(b64.trim(), Base64.NO_WRAP)

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Rebuilds the canonical alert text from the fields. Any field that differs from what was
     * signed, beyond the digits removed by rounding, makes verification fail.
     */
    fun verifyMessage(id: Long, ts: String, msg: String, sig: String, reg: String, lat: Double, lon: Double, rad: Double): Boolean =
        verifyCustomPayload(alertPayload(id, ts, msg, reg, lat, lon, rad), sig)

    /**
     * Any failure, including undecodable Base64 or a malformed signature, gives false instead of
     * an exception, so callers only see yes or no.
     */
    fun verifyCustomPayload(payload: String, sig: String): Boolean {
        return try {
            val verifier = Signature.getInstance(SIGN_ALGORITHM)
            verifier.initVerify(authorityKey)
            verifier.update(payload.toByteArray(Charsets.UTF_8))
            verifier.verify(decode(sig))
        } catch (e: Exception) {
            false
        }
    }

    /**
     * True only while the stored text still parses as a private key; a stored value that fails to
     * parse counts as not authorized.
     */
    fun isAuthorized(): Boolean = loadPrivateKey() != null

    /**
     * Speichert den Behörden-Schlüssel nur, wenn eine Probe-Signatur damit vom öffentlichen
     * Schlüssel bestätigt wird.
     */
    fun importAuthorityKey(keyBase64: String): Boolean {
        // Text that is not a PKCS#8 EC key is refused before any signing happens.
        val key = parsePrivateKey(keyBase64) ?: return false
        // The timestamp makes each probe text distinct; the probe only tests the key pair and is
        // never stored.
        val probe = "probe|${System.nanoTime()}"
        val sig = sign(key, probe) ?: return false
        // A valid EC key from another key pair signs without error but fails this check, so it is
        // not saved.
        if (!verifyCustomPayload(probe, sig)) {
            Log.w(TAG, "Schlüssel passt nicht zum Behörden-Schlüssel.")
            return false
        }
        // Stored trimmed, the same way decode reads it. apply() updates the in-memory preferences
        // at once, so isAuthorized sees the key immediately even though the disk write is
        // asynchronous.
        prefs.edit().putString(KEY_PRIVATE, keyBase64.trim()).apply()
        return true
    }

    /**
     * After removal, signPayload, isAuthorized and decryptSosWithPrivateKey return null or false
     * on their next call.
     */
    fun revokeAuthorization() {
        prefs.edit().remove(KEY_PRIVATE).apply()
    }

    /** Signiert [payload]; null, solange kein Behörden-Schlüssel gespeichert ist. */
    fun signPayload(payload: String): String? {
        val key = loadPrivateKey() ?: return null
        return sign(key, payload)
    }

    /**
     * Shared by signPayload and the import probe. Returns the DER signature from Signature.sign as
     * Base64, or null on any failure.
     */
    private fun sign(key: PrivateKey, payload: String): String? {
        return try {
            val signer = Signature.getInstance(SIGN_ALGORITHM)
            signer.initSign(key)
            signer.update(payload.toByteArray(Charsets.UTF_8))
            encode(signer.sign())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Expects Base64 of PKCS#8 bytes; any decode or key-spec failure gives null.
     */
    private fun parsePrivateKey(keyBase64: String): PrivateKey? {
        return try {
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(decode(keyBase64)))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Parses the stored text on every call instead of caching it, so import and revocation take
     * effect at once.
     */
    private fun loadPrivateKey(): PrivateKey? {
        val stored = prefs.getString(KEY_PRIVATE, null) ?: return null
        return parsePrivateKey(stored)
    }

    /**
     * Hybride Verschlüsselung für die Behörde: Einmal-Schlüssel (P-256), ECDH mit dem
     * Behörden-Schlüssel, AES-GCM mit SHA-256 des gemeinsamen Geheimnisses.
     * Ergebnis: Base64 von Einmal-Schlüssel (unkomprimierter Punkt), IV und Chiffretext.
     */
    fun encryptSosForAuthority(json: String): String? {
        // Envelope layout in bytes: 65 point, then 12 IV, then the ciphertext with its 16-byte GCM
        // tag at the end. A 50-byte JSON gives 65 + 12 + 66 = 143 bytes before Base64.
        return try {
            val generator = KeyPairGenerator.getInstance("EC")
            // Uses the authority key's curve so that ECDH with it is defined. A fresh key pair on
            // every call gives each envelope its own AES key.
            generator.initialize(authorityKey.params)
            val ephemeral = generator.generateKeyPair()
            val aesKey = deriveKey(ephemeral.private, authorityKey)
            // A new random IV is drawn for every call.
            val iv = ByteArray(GCM_IV_BYTES).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the GCM tag length in bits, which is where the 16 trailing bytes come from.
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
            val cipherText = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
            // The concatenation order must match the offsets that decryptSosWithPrivateKey reads.
            encode(encodePoint(ephemeral.public as ECPublicKey) + iv + cipherText)
        } catch (e: Exception) {
            // Failures are logged and reported as null, so callers must handle a missing envelope.
            Log.e(TAG, "SOS-Verschlüsselung fehlgeschlagen: ${e.message}")
            null
        }
    }

    /**
     * Reverses encryptSosForAuthority. The first 65 bytes rebuild the sender's ephemeral point,
     * the next 12 are the IV, and the rest is ciphertext plus tag. ECDH between the stored private
     * key and that point yields the sender's secret and so the same AES key. The result is null
     * when no key is stored. It is also null when the input is too short, altered or sealed to
     * another key, because copyOfRange or the GCM tag check throws and the exception is caught.
     */
    fun decryptSosWithPrivateKey(envelope: String): String? {
        val privateKey = loadPrivateKey() ?: return null
        return try {
            val bytes = decode(envelope)
            val ephemeral = decodePoint(bytes.copyOfRange(0, POINT_BYTES))
            val iv = bytes.copyOfRange(POINT_BYTES, POINT_BYTES + GCM_IV_BYTES)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(privateKey, ephemeral), GCMParameterSpec(128, iv))
            // Starts at byte 65 + 12 = 77 and takes the remainder, so a 143-byte envelope passes
            // 66 bytes: 50 of text plus the 16-byte tag.
            String(cipher.doFinal(bytes, POINT_BYTES + GCM_IV_BYTES, bytes.size - POINT_BYTES - GCM_IV_BYTES), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Both sides hash the raw ECDH secret with SHA-256, which gives exactly 32 bytes and so an
     * AES-256 key. Which side holds the private key does not matter, because ECDH is symmetric.
     */
    private fun deriveKey(privateKey: PrivateKey, publicKey: PublicKey): SecretKeySpec {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        val secret = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret())
        return SecretKeySpec(secret, "AES")
    }

    private fun encodePoint(key: ECPublicKey): ByteArray {
        // BigInteger.toByteArray gives minimal two's complement, so a coordinate with its top bit
        // set has a leading zero (33 bytes) and a small one has fewer than 32 bytes. coord keeps
        // up to the last 32 bytes and right-aligns them in a zero-filled array; for example, 31
        // raw bytes land at offsets 1 to 31.
        fun coord(v: BigInteger): ByteArray {
            val raw = v.toByteArray()
            val out = ByteArray(32)
            val len = minOf(raw.size, 32)
            System.arraycopy(raw, raw.size - len, out, 32 - len, len)
            return out
        }
        // Prefix 4 marks an uncompressed point and gives the fixed 65-byte length.
        return byteArrayOf(4) + coord(key.w.affineX) + coord(key.w.affineY)
    }

    /**
     * Reads bytes 1 to 32 and 33 to 64 as unsigned coordinates, with byte 0 being the prefix. The
     * key is built on the authority curve.
     */
    private fun decodePoint(bytes: ByteArray): PublicKey {
        val x = BigInteger(1, bytes.copyOfRange(1, 33))
        val y = BigInteger(1, bytes.copyOfRange(33, 65))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), authorityKey.params))
    }
}
