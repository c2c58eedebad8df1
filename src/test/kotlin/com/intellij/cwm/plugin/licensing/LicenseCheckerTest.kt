/*
 * Checks the licence checker against the licensing facade's stamps. With no stamp every check is
 * false. With any stamp in place, hasValidLicense is true but isLicenseValid stays false, since no
 * stamp passes the verifiers.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.components.service
import com.intellij.ui.LicensingFacade
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseCheckerTest {
  private val checker = service<LicenseChecker>()
  private val stamps = LicensingFacade.getInstance()!!.confirmationStamps

  @Test
  fun `no stamp is no licence, and no kind of stamp passes the verifiers here`() {
    assertFalse(checker.hasValidLicense())
    assertFalse(checker.isLicenseValid())
    assertFalse(checker.isRegistryEnabled())
    val future = System.currentTimeMillis() + 86_400_000
    try {
      for (stamp in listOf("key:ABC-123", "stamp:1:2:3:SHA1withRSA:AA==:AA==", "eval:$future", "other")) {
        // The stamp goes under the first product code that LicenseService lists, "PCWM".
        stamps[LicenseService.getKeys().first()] = stamp
        assertTrue(stamp, checker.hasValidLicense())
        assertFalse(stamp, checker.isLicenseValid())
      }
    }
    finally {
      // The facade is one shared instance, so stamps must be removed before other tests run.
      stamps.clear()
    }
  }
}
