// Stand-in for the host's session backend: the permission names the host grants guests, and their listeners.
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface SharedPermissionManagerListener {
  fun permissionsChanged()
}

class SharedPermissionManager private constructor() {
  private val listeners = CopyOnWriteArrayList<SharedPermissionManagerListener>()

  @Volatile
  var permissions: Set<String> = emptySet()
    set(value) {
      field = value
      listeners.forEach { it.permissionsChanged() }
    }

  fun subscribe(lifetime: Lifetime, listener: SharedPermissionManagerListener) {
    listeners += listener
    lifetime.onTermination { listeners -= listener }
  }

  companion object {
    fun getInstance(): SharedPermissionManager = service()
  }
}
