/*
 * Types that carry a connection to a session: the guest sink, the bound host and port, and
 * options.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.lifetime.Lifetime

interface ISessionProvider {
  fun addGuest(lifetime: Lifetime, clientId: ClientId, permissions: Set<String>)
}

data class ConnectionConfig(val host: String, val port: Int)

class SessionOptions
