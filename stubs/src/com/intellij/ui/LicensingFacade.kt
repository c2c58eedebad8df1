// Stand-in for the host IDE's licensing facade: it holds no confirmation stamp unless a test puts one in.
package com.intellij.ui

class LicensingFacade private constructor() {
  val confirmationStamps = HashMap<String, String>()

  fun getConfirmationStamp(productCode: String): String? = confirmationStamps[productCode]

  companion object {
    private val instance = LicensingFacade()

    fun getInstance(): LicensingFacade? = instance
  }
}
