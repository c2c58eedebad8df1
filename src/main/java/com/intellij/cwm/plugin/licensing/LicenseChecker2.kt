package com.intellij.cwm.plugin.licensing

import java.util.concurrent.TimeUnit

// The kinds of confirmation stamp the licensing facade gives, and what a signed stamp is checked against.
object LicenseChecker2 {
  val publicKeyAlias: String = "license-key"

  fun getKeyPrefix(): String = "key:"

  fun getSignedPrefix(): String = "stamp:"

  fun getTrialPrefix(): String = "eval:"

  fun getCertificateName(): String = "License Root CA"

  fun getGracePeriodMillis(): Long = TimeUnit.HOURS.toMillis(1)
}
