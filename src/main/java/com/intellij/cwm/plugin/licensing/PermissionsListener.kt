package com.intellij.cwm.plugin.licensing

import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener

// Refreshes the session host whenever the shared permissions change.
class PermissionsListener internal constructor(private val sessionHost: SessionHost) : SharedPermissionManagerListener {
  override fun permissionsChanged() {
    sessionHost.refreshPermissions()
  }
}
