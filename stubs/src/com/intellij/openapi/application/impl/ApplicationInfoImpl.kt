// Stand-in for the host IDE's build information: this build is no EAP build.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl private constructor() {
  fun isEAP(): Boolean = false

  companion object {
    private val instance = ApplicationInfoImpl()

    fun getShadowInstance(): ApplicationInfoImpl = instance
  }
}
