/*
 * Checks CryptoManager directly with the application context. Signing needs an imported key,
 * verification rejects any changed field, a foreign key is refused and revocation locks again. SOS
 * envelopes open only once the matching private key is stored.
 */
package de.jalvovan.notfallinfo

import android.util.Base64
import org.robolectric.RuntimeEnvironment
import de.jalvovan.notfallinfo.crypto.CryptoManager
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {
    private val crypto = CryptoManager(RuntimeEnvironment.getApplication())

    @Test
    fun signatureWithStubKeyVerifiesAndFailsWhenPayloadChanges() {
        // Before import no key is stored, so signing yields null.
        assertNull(crypto.signPayload("1|ts|x"))
        assertTrue(crypto.importAuthorityKey(TestSupport.authorityKey))
        val sig = crypto.signPayload(CryptoManager.alertPayload(42, "12:00", "Hochwasser", "Wiehl", 50.95, 7.55, 3.0))!!
        // 50.950001 rounds to 50.95 at five decimals, so the same signature still holds. A
        // one-letter change, another region or a radius of 30.0 must each fail.
        assertTrue(crypto.verifyMessage(42, "12:00", "Hochwasser", sig, "Wiehl", 50.950001, 7.55, 3.0))
        assertFalse(crypto.verifyMessage(42, "12:00", "Hochwasses", sig, "Wiehl", 50.95, 7.55, 3.0))
        assertFalse(crypto.verifyMessage(42, "12:00", "Hochwasser", sig, "ALLE", 50.95, 7.55, 3.0))
        assertFalse(crypto.verifyMessage(42, "12:00", "Hochwasser", sig, "Wiehl", 50.95, 7.55, 30.0))
        // Signature text that is not Base64 gives false instead of an exception.
        assertFalse(crypto.verifyCustomPayload("42|12:00|Hochwasser", "kein-base64!"))
    }

    @Test
    fun foreignKeyIsRefusedAndRevokeLocksAgain() {
        // A valid P-256 key from another key pair parses but fails the probe check, so import
        // returns false.
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(256) }
        val foreign = Base64.encodeToString(gen.generateKeyPair().private.encoded, Base64.NO_WRAP)
        assertFalse(crypto.importAuthorityKey(foreign))
        assertFalse(crypto.importAuthorityKey(""))
        assertFalse(crypto.isAuthorized())
        assertTrue(crypto.importAuthorityKey(TestSupport.authorityKey))
        assertTrue(crypto.isAuthorized())
        crypto.revokeAuthorization()
        assertFalse(crypto.isAuthorized())
    }

    @Test
    fun sosEnvelopeOpensOnlyWithAuthorityKey() {
        val json = """{"id":7,"type":"Feuer","details":"Rauch im Keller"}"""
        val envelope = crypto.encryptSosForAuthority(json)!!
        // Encrypting needs only the public key. Opening returns null until the private key is
        // imported, and a reversed envelope also returns null.
        assertNull(crypto.decryptSosWithPrivateKey(envelope))
        crypto.importAuthorityKey(TestSupport.authorityKey)
        assertEquals(json, crypto.decryptSosWithPrivateKey(envelope))
        assertNull(crypto.decryptSosWithPrivateKey(envelope.reversed()))
    }
}
