/*
 * Exercises the lobby setting and join links. One test covers the stored setting and its change.
 * Another gets a link from a local lobby server and checks that it leads to a listening session. A
 * third sets a lobby on a closed port and expects the link to fail.
 */
package com.intellij.cwm.plugin.options

import com.intellij.cwm.plugin.licensing.ConnectionManager
import com.intellij.idea.openProject
import com.intellij.openapi.components.service
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import lobby.LobbyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

// The lobby setting is application-wide: the test of its default runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class JoinLinkTest {
  private val project = openProject(Files.createTempDirectory("project"))
  private val settings = service<CodeWithMeSystemSettings>()

  /**
   * Throws ClassCastException if the setting is not Public.
   */
  private fun lobbyUrl() = (settings.currentConfig.value as LobbyServerConfiguration.Public).url

  @Test
  fun `1 the lobby is the default one until another is set, and the setting is kept`() {
    assertEquals(CodeWithMeSystemSettings.DEFAULT_LOBBY_URL, lobbyUrl().serverURL)
    assertTrue(lobbyUrl().isEditable)
    // Only the stored value is checked here; nothing is sent to this address.
    settings.setLobbyUrlToPropertiesComponent(URL("http://127.0.0.1:1"))
    assertEquals("http://127.0.0.1:1", lobbyUrl().serverURL)
    // A new instance reads the stored property, so the change outlives the service object.
    assertEquals("http://127.0.0.1:1", (CodeWithMeSystemSettings().currentConfig.value as LobbyServerConfiguration.Public).url.serverURL)
  }

  @Test
  fun `2 a join link from the lobby leads to the new session`() = LobbyServer().use { lobby ->
    settings.setLobbyUrlToPropertiesComponent(URL(lobby.url))
    val link = ConnectionManager.getInstance(project).createJoinLink().get(10, TimeUnit.SECONDS)
    assertTrue(link.toString().startsWith(lobby.url + "/"))
    // Fetching the link gives "host:port" text, and connecting to it must succeed.
    val (host, port) = link.readText().split(":")
    Socket(host, port.toInt()).close()
    // Each call starts another session and gets a different link.
    assertNotEquals(link, ConnectionManager.getInstance(project).createJoinLink().get(10, TimeUnit.SECONDS))
    project.close()
  }

  @Test
  fun `3 an unreachable lobby fails the join link`() {
    // The port is bound and released at once, so the POST is refused.
    val port = ServerSocket(0).use { it.localPort }
    settings.setLobbyUrlToPropertiesComponent(URL("http://127.0.0.1:$port"))
    // The refused connection fails the future, get wraps it in ExecutionException, and
    // whenComplete ends the session started for it.
    assertThrows(ExecutionException::class.java) { ConnectionManager.getInstance(project).createJoinLink().get(10, TimeUnit.SECONDS) }
    project.close()
  }
}
