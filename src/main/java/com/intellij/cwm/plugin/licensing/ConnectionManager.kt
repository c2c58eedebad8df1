/*
 * Opens listening sessions for a project: either on a given address and port, or on a
 * launcher-chosen port whose number is posted to the public lobby server, which answers with a
 * join link. Each session gets a lifetime nested in the project's, so closing the project closes
 * its listener. The launcher's connection handler is picked once, when the session starts: with a
 * valid licence it is a ConnectLambda given the session, and otherwise a NoOpLambda.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.platform.codeWithMe.Q
import com.jetbrains.rd.platform.codeWithMe.S
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.FixedPort
import com.jetbrains.rdserver.connection.ServerLauncher
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref

// Starts the project's sessions; guests are admitted only with a valid licence.
class ConnectionManager(private val project: Project) {
  /**
   * The host is resolved before any session exists, so an unknown name throws UnknownHostException
   * and nothing is started. Port 0 is allowed, and the bound port is then read from the returned
   * session.
   */
  fun startListening(host: String, port: Int): SessionHost = startSession(InetAddress.getByName(host), port)

  /** Starts a session on a free port of every interface and registers it with the lobby server for a join link. */
  fun createJoinLink(): CompletableFuture<URL> {
    // Only a Public configuration yields a URL. Disabled, Loading and Enterprise fail the future
    // at once, before any session or request exists.
    val lobby = (service<CodeWithMeSystemSettings>().currentConfig.value as? LobbyServerConfiguration.Public)?.url?.serverURL
                ?: return CompletableFuture.failedFuture(IllegalStateException("No public lobby server is configured"))
    // The session starts first because its bound port is the request body. If the request fails,
    // the session is ended below.
    val session = startSession(null, 0)
    // The body is just the decimal port, e.g. "50123".
    val request = HttpRequest.newBuilder(URI.create(lobby)).POST(HttpRequest.BodyPublishers.ofString(session.port.toString())).build()
    // The send does not block. A non-200 status throws inside thenApply, and whenComplete sees
    // that failure or a connection error, terminates the session and passes the error on, so get()
    // throws ExecutionException.
    return HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply { response ->
      check(response.statusCode() == 200) { "Lobby server answered ${response.statusCode()}: ${response.body()}" }
      // The body is trimmed of whitespace such as a trailing newline. It must be an absolute URL,
      // or the constructor throws MalformedURLException, which also ends the session.
      URL(response.body().trim())
    }.whenComplete { _, error -> if (error != null) session.definition.terminate() }
  }

  /**
   * The licence is checked only here, so a licence gained or lost later does not change the
   * handler of a session that is already listening. Every call starts a new session.
   */
  private fun startSession(address: InetAddress?, port: Int): SessionHost {
    // Nested in the project's lifetime: closing the project terminates it, and with it the
    // listener, the permission subscription and the stop action that SessionHost ties to it.
    val definition = project.lifetime.createNested()
    val session = SessionHost(project, definition)
    val handler: suspend (Lifetime, InetSocketAddress) -> Unit =
      if (service<LicenseChecker>().isLicenseValid())
        ConnectLambda(this, definition, ConnectionConfig(address?.hostAddress ?: "", port), session, session, null,
                      Ref.ObjectRef(), null, lazy { S.o() }, Ref.ObjectRef(), Q.C())
      else NoOpLambda()
    // The launcher's result is the port actually bound, which matters when FixedPort(0) is passed.
    // Callers connect to it and the lobby receives it.
    session.port = ServerLauncher.getInstance().launch(definition, handler, address, FixedPort(port), true, true)
    return session
  }

  companion object {
    /**
     * The project service, so every caller for one project shares one instance.
     */
    fun getInstance(project: Project): ConnectionManager = project.service()

    // Hands a connected guest, named by its address, to the session with the permissions it starts with.
    @Suppress("UNUSED_PARAMETER")
    fun connect(
      connectionManager: ConnectionManager,
      clientLifetime: Lifetime,
      clientAddress: InetSocketAddress,
      definition: LifetimeDefinition,
      config: ConnectionConfig,
      permissions: Set<String>,
      sessionProvider: ISessionProvider,
      options: SessionOptions?,
      turnClient: TurnClient?,
      connectionInfo: com.jetbrains.codeWithMe.S.m?,
      lazyValue: S.o,
      socket: DatagramSocketWrapper?,
      clientConfig: Q.C,
    ) {
      sessionProvider.addGuest(clientLifetime, ClientId("${clientAddress.hostString}:${clientAddress.port}"), permissions)
    }
  }
}
