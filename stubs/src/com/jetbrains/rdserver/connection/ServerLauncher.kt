// Stand-in for the host's session backend: a TCP listener that hands each accepted client, with a lifetime that
// ends when its socket closes, to a handler. Callbacks run on one thread.
package com.jetbrains.rdserver.connection

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

data class FixedPort(val port: Int)

class ServerLauncher private constructor() {
  private val callbacks = Executors.newSingleThreadExecutor { Thread(it, "ServerLauncher").apply { isDaemon = true } }
  private val scope = CoroutineScope(callbacks.asCoroutineDispatcher())

  /** Listens on [address]:[port] (no address: every interface; port 0: a free one) and returns the bound port. */
  fun launch(
    lifetime: Lifetime,
    handler: suspend (Lifetime, InetSocketAddress) -> Unit,
    address: InetAddress?,
    port: FixedPort,
    reuseAddress: Boolean,
    tcpNoDelay: Boolean,
  ): Int {
    val server = ServerSocket()
    server.reuseAddress = reuseAddress
    server.bind(InetSocketAddress(address, port.port))
    val acceptor = thread(isDaemon = true, name = "ServerLauncher accept ${server.localPort}") {
      while (true) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        socket.tcpNoDelay = tcpNoDelay
        val client = lifetime.createNested()
        client.onTermination { socket.close() }
        scope.launch { handler(client, socket.remoteSocketAddress as InetSocketAddress) }
        thread(isDaemon = true) {
          runCatching { while (socket.getInputStream().read() >= 0) continue }
          callbacks.execute { client.terminate() }
        }
      }
    }
    // The port is released only once the accepting thread has left accept().
    lifetime.onTermination { server.close(); acceptor.join() }
    return server.localPort
  }

  companion object {
    private val instance = ServerLauncher()

    fun getInstance(): ServerLauncher = instance
  }
}
