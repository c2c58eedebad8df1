/*
 * Wraps connection parameters captured at construction into a suspend callback that takes a client
 * lifetime and address and forwards everything to ConnectionManager.connect. The two Ref holders
 * and the Lazy are read only when invoke runs, not when the object is built. So the TURN client,
 * socket and lazy value are whatever they hold at connection time, and the Lazy is initialised on
 * the first connection.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.cwm.plugin.common.session.PermissionSource
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.jvm.internal.Ref
import java.net.InetSocketAddress

// Hands an incoming client over to the connection manager together with the captured session state.
internal class ConnectLambda(
  private val connectionManager: ConnectionManager,
  private val definition: LifetimeDefinition,
  private val config: ConnectionConfig,
  private val permissionSource: PermissionSource,
  private val sessionProvider: ISessionProvider,
  private val options: SessionOptions?,
  private val turnClientRef: Ref.ObjectRef<TurnClient?>,
  private val connectionInfo: com.jetbrains.codeWithMe.S.m?,
  private val lazyValue: Lazy<com.jetbrains.rd.platform.codeWithMe.S.o>,
  private val socketRef: Ref.ObjectRef<DatagramSocketWrapper?>,
  private val clientConfig: com.jetbrains.rd.platform.codeWithMe.Q.C,
) : suspend (Lifetime, InetSocketAddress) -> Unit {
  override suspend fun invoke(clientLifetime: Lifetime, clientAddress: InetSocketAddress) {
    // Permissions are asked from the permission source on each call rather than captured once, so
    // every client gets the set current when it connects.
    ConnectionManager.connect(
      connectionManager,
      clientLifetime,
      clientAddress,
      definition,
      config,
      permissionSource.permissions(),
      sessionProvider,
      options,
      turnClientRef.element,
      connectionInfo,
      lazyValue.value,
      socketRef.element,
      clientConfig,
    )
  }
}
