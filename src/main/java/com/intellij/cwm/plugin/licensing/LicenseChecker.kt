/*
 * Decides whether a usable license exists by walking the license keys from LicenseService and
 * asking LicensingFacade for a confirmation stamp for each key. hasValidLicense accepts any stamp,
 * while isLicenseValid reads the stamp's prefix from LicenseChecker2 and then checks it in one of
 * three ways: through LicenseKey, by verifying a signature against a certificate chain within a
 * grace period, or, on EAP builds only, as a trial that has not yet expired. A companion object
 * unpacks encoded strings once when the class loads and decodes each one by slot on first use,
 * caching the result.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateVerifier
import com.jetbrains.codeWithMe.licensing.LicenseKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs
import kotlin.text.Charsets

class LicenseChecker private constructor() {

  /**
   * A missing service registration surfaces as the error from serviceNotFoundError rather than as
   * null.
   */
  fun getLicenseService(project: Project): LicenseService {
    return project.getService(LicenseService::class.java)
      ?: throw serviceNotFoundError(project, LicenseService::class.java)
  }

  fun getLicenseKeys(): List<String> = LicenseService.getKeys()

  /**
   * The registry key name comes from decryptString, so it is decoded on the first call and served
   * from the cache after that.
   */
  fun isRegistryEnabled(): Boolean = Registry.`is`(decryptString(-963935623, -963926765, 963933812))

  /**
   * Returns true for the first key that has any non-null stamp, without inspecting the stamp's
   * content; an empty key list or a null facade gives false.
   */
  fun hasValidLicense(): Boolean {
    for (k in getLicenseKeys()) {
      val facade = LicensingFacade.getInstance() ?: continue
      if (facade.getConfirmationStamp(k) != null) {
        return true
      }
    }
    return false
  }

  /**
   * Keys are tried in order and the first stamp that validates wins. Any exception from parsing,
   * decoding or crypto is swallowed, so that key counts as invalid and the loop moves on.
   */
  fun isLicenseValid(): Boolean {
    for (k in getLicenseKeys()) {
      try {
        val facade = LicensingFacade.getInstance() ?: continue
        val s = facade.getConfirmationStamp(k) ?: continue
        val valid = when {
          s.startsWith(LicenseChecker2.getKeyPrefix()) -> {
            val s1 = s.substring(LicenseChecker2.getKeyPrefix().length)
            val js = LicenseKey(s1).verifyForLicenseKey(k)
            js
          }
          s.startsWith(LicenseChecker2.getSignedPrefix()) -> {
            val s1 = s.substring(LicenseChecker2.getSignedPrefix().length)

            // Fields are read by index: 1 is a millisecond timestamp, 3 a Signature algorithm
            // name, 4 the bytes passed to verify, and 5 plus everything after 6 go to
            // generateCertPath; too few fields throws and is caught below.
            val parts = s1.split("")

            val decoder = Base64.getDecoder()

            val signStamp = parts[0]
            val signTimestamp = parts[1].toLong()
            val signCwmVersion = parts[2]

            val signDate = decoder.decode(parts[4].toByteArray(Charsets.UTF_8))
            val signature = decoder.decode(parts[5].toByteArray(Charsets.UTF_8))
            val chain = parts.drop(6).map { pChainCert ->
              decoder.decode(pChainCert.toByteArray(Charsets.UTF_8))
            }

            val signatureInstance = Signature.getInstance(parts[3])

            val verifier = CertificateVerifier(listOf(LicenseChecker2.getCertificateName().toByteArray(Charsets.UTF_8), LicenseChecker2.publicKeyAlias.toByteArray(Charsets.UTF_8)))
            // The certificate at the end of the built path supplies the public key used by
            // initVerify.
            val certificate: X509Certificate = verifier.generateCertPath(signature, chain, true).getCertificate()

            signatureInstance.initVerify(certificate)

            // The signed message is the timestamp text followed directly by the version text, e.g.
            // timestamp 5000 and version "v2" give "5000v2".
            val fullMessage = "$signTimestamp$signCwmVersion"

            signatureInstance.update(fullMessage.toByteArray(Charsets.UTF_8))

            val signVerifiedByKey = signatureInstance.verify(signDate)

            // Beyond the signature check, field 0 must equal field 2.
            if (!signVerifiedByKey || signStamp != signCwmVersion) {
              false
            } else {
              val currentTimestamp = System.currentTimeMillis()
              // Check within grace period
              abs((currentTimestamp - signTimestamp)) < LicenseChecker2.getGracePeriodMillis()
            }
          }
          s.startsWith(LicenseChecker2.getTrialPrefix()) -> {
            // Trial stamps are only accepted on EAP builds
            if (!ApplicationInfoImpl.getShadowInstance().isEAP()) {
              false
            } else {
              val s1 = s.substring(LicenseChecker2.getTrialPrefix().length)
              val c = Date()
              // The trial text is an expiry in epoch milliseconds; text that is not a number
              // throws and is caught.
              c.before(Date(s1.toLong()))
            }
          }
          else -> false
        }
        if (valid) {
          return true
        }
      } catch (ignored: Throwable) { }
    }
    return false
  }

  private companion object {
    /**
     * Cycled by character index during unpacking and combined with each block's own key.
     */
    private val STRING_MASK = intArrayOf(39, 6, 117, 8, 58, 43, 18)

    /**
     * Indexed by the low byte of a string's first character to pick the starting seed in
     * decryptString.
     */
    private val SEED_TABLE = intArrayOf(
      167, 104, 225, 192, 213, 194, 116, 247, 15, 28,
      243, 196, 197, 10, 81, 199, 5, 156, 202, 153,
      175, 207, 49, 250, 190, 151, 43, 93, 50, 106,
      108, 86, 76, 68, 35, 42, 96, 191, 2, 182,
      78, 223, 172, 40, 241, 87, 38, 48, 122, 30,
      24, 13, 141, 180, 61, 90, 53, 67, 89, 98,
      66, 12, 157, 159, 77, 237, 16, 163, 234, 8,
      130, 177, 143, 70, 222, 149, 124, 181, 60, 251,
      1, 79, 139, 164, 132, 201, 244, 94, 136, 226,
      95, 255, 214, 209, 55, 168, 22, 73, 99, 21,
      176, 52, 127, 118, 179, 17, 138, 147, 183, 31,
      215, 150, 166, 85, 59, 135, 187, 103, 105, 121,
      7, 123, 88, 91, 158, 110, 6, 193, 56, 112,
      228, 102, 18, 245, 62, 161, 75, 33, 203, 145,
      205, 208, 74, 65, 169, 137, 198, 47, 58, 238,
      11, 3, 36, 144, 217, 204, 46, 115, 249, 19,
      54, 140, 109, 174, 142, 4, 64, 20, 233, 211,
      165, 253, 45, 41, 9, 117, 229, 27, 252, 57,
      128, 171, 133, 92, 160, 218, 220, 212, 107, 119,
      100, 186, 155, 148, 84, 232, 25, 72, 224, 227,
      242, 39, 26, 184, 71, 246, 189, 162, 239, 44,
      125, 154, 113, 51, 216, 129, 69, 170, 29, 185,
      134, 32, 206, 80, 111, 37, 230, 34, 210, 63,
      235, 178, 200, 254, 221, 114, 23, 131, 83, 101,
      146, 248, 219, 82, 188, 0, 195, 231, 236, 126,
      14, 120, 97, 240, 152, 173
    )

    /**
     * Both arrays have 10 slots; decrypted caches the decoded form of the string in the same slot
     * of encrypted.
     */
    private val encrypted: Array<String?>
    private val decrypted: Array<String?>

    init {
      val strings = arrayOfNulls<String>(10)
      var count = 0
      // Each block is a run of length-prefixed chunks, unmasked with the block's own key
      for ((packed, firstLength, key) in listOf(Triple("", 24, 123), Triple("", 11, 97))) {
        var pos = 0
        var length = firstLength
        // After the first chunk, each chunk is preceded by one character whose code is its length;
        // e.g. with firstLength 3, chars 0..2 form chunk one, and a code of 5 at position 3 makes
        // chars 4..8 chunk two.
        while (packed.isNotEmpty()) {
          val chars = packed.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (key xor STRING_MASK[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= packed.length) {
            break
          }
          length = packed[pos].code
          pos++
        }
      }
      encrypted = strings
      decrypted = arrayOfNulls(10)
    }

    // Decodes the string in the slot chosen by selector and salt, caching the result
    private fun decryptString(selector: Int, keyBits: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must be below 10 or the array access throws.
      val slot = (selector xor salt xor 0xfffff40d.toInt()) and 0xffff
      if (decrypted[slot] == null) {
        val chars = encrypted[slot]?.toCharArray() ?: return ""
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = keyBits xor salt
        // The even and odd running keys start from the low and high bytes of keyBits xor salt
        // minus the seed, wrapped into 0..255; e.g. a byte of 10 with a seed of 30 gives -20,
        // which becomes 236.
        var even = (mixed and 0xff) - seed
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - seed
        if (odd < 0) {
          odd += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            // Each key is rotated right by 3 within 8 bits and mixed with the character just
            // decoded, so every character depends on the earlier ones at the same parity.
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        decrypted[slot] = String(chars).intern()
      }
      return decrypted[slot]!!
    }
  }
}
