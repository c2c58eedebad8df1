// Stand-in for the host's session backend: the host user's settings.
package com.jetbrains.rdserver

object BackendUserSettings {
  fun getHostUserName(): String = System.getProperty("user.name")
}
