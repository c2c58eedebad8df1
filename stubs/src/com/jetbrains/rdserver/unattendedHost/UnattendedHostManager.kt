// Stand-in for the host's session backend: the unattended host, not in unattended mode here.
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

class UnattendedHostManager private constructor() {
  val isUnattendedMode: Boolean = false

  val connectionManager: suspend (Lifetime, InetSocketAddress) -> Unit = { _, client ->
    logger<UnattendedHostManager>().info("Unattended host client connected: $client")
  }

  companion object {
    fun getInstance(): UnattendedHostManager = service()
  }
}
