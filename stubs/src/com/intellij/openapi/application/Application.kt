// Stand-in for the host IDE's application: the application-level service container.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager() {
  override val registeredServices: Map<String, String> = emptyMap()

  // There is no UI thread here: every thread may act.
  fun assertIsDispatchThread() {}
}
