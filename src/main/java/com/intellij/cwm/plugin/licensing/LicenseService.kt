package com.intellij.cwm.plugin.licensing

// The project's licensing service; the product codes the plug-in looks up confirmation stamps for.
class LicenseService {
  companion object {
    fun getKeys(): List<String> = listOf("PCWM")
  }
}
