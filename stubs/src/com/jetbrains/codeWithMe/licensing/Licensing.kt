// Stand-in for the host's licence verifiers: they refuse, always. No key and no certificate is trusted here.
package com.jetbrains.codeWithMe.licensing

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

class LicenseKey(private val key: String) {
  fun verifyForLicenseKey(productCode: String): Boolean = false
}

class CertificateVerifier(private val trustedRoots: List<ByteArray>) {
  interface VerifiedPath {
    fun getCertificate(): X509Certificate
  }

  fun generateCertPath(signature: ByteArray, chain: List<ByteArray>, checkValidity: Boolean): VerifiedPath =
    throw CertificateException("No trusted root certificate")
}
