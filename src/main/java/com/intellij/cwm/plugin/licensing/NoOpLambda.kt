/*
 * Supplies a client-connect callback that ignores its lifetime and address and does nothing.
 */
package com.intellij.cwm.plugin.licensing

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

internal class NoOpLambda : suspend (Lifetime, InetSocketAddress) -> Unit {
  override suspend fun invoke(clientLifetime: Lifetime, clientAddress: InetSocketAddress) {
  }
}
