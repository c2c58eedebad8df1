/*
 * Connects real sockets on the loopback address to two kinds of session: one started through
 * ConnectionManager without a licence, and others built by hand with the admitting handler. A
 * guest's id is the client socket's address, so the test builds it from the socket's local port.
 * It then polls until both the session and the following manager list that guest. Tests cover
 * admission, removal on socket close, permission refresh while the session lives, and the stop
 * action.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.ide.util.PropertiesComponent
import com.intellij.idea.openProject
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.platform.codeWithMe.Q
import com.jetbrains.rd.platform.codeWithMe.S
import com.jetbrains.rdserver.connection.FixedPort
import com.jetbrains.rdserver.connection.ServerLauncher
import com.jetbrains.rdserver.permissions.SharedPermissionManager
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionHostTest {
  private val project = openProject(Files.createTempDirectory("project"))
  private val users = FollowMeManager.getInstance(project).users
  private val permissionManager = SharedPermissionManager.getInstance()

  /**
   * Polls every 10 ms for up to 10 s, because guests arrive and leave after the socket call
   * returns.
   */
  private fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out" }
      Thread.sleep(10)
    }
  }

  // A session as ConnectionManager.startListening starts it once the licence check passes.
  private fun admittingSession(): SessionHost {
    val definition = project.lifetime.createNested()
    val session = SessionHost(project, definition)
    // Built like ConnectionManager's licensed branch, so no licence is needed to admit guests.
    val handler = ConnectLambda(ConnectionManager.getInstance(project), definition, ConnectionConfig("127.0.0.1", 0),
                                session, session, null, Ref.ObjectRef(), null, lazy { S.o() }, Ref.ObjectRef(), Q.C())
    session.port = ServerLauncher.getInstance().launch(definition, handler, InetAddress.getLoopbackAddress(), FixedPort(0), true, true)
    return session
  }

  private fun connectGuest(session: SessionHost): Pair<Socket, ClientId> {
    val socket = Socket("127.0.0.1", session.port)
    // Matches the "host:port" id that ConnectionManager.connect gives, using the port the client
    // socket sent from.
    val guest = ClientId("127.0.0.1:${socket.localPort}")
    waitFor { guest in session.guests && guest in users }
    return socket to guest
  }

  @Test
  fun `without a licence a session listens but admits no guest, and closing the project ends it`() {
    val session = ConnectionManager.getInstance(project).startListening("127.0.0.1", 0)
    // The socket is accepted, held for 200 ms and closed, and neither a user nor a guest may
    // appear.
    Socket("127.0.0.1", session.port).use { Thread.sleep(200) }
    assertEquals(setOf(ClientId.localId), users.keys)
    assertTrue(session.guests.isEmpty())
    // Closing the project ends the session's nested lifetime, so the port stops accepting.
    project.close()
    assertThrows(ConnectException::class.java) { Socket("127.0.0.1", session.port) }
  }

  @Test
  fun `an admitted guest becomes a user with the session's permissions until its socket closes`() {
    // Set before the session exists, so the permission set the session reads at creation is
    // already {read}.
    permissionManager.permissions = setOf("read")
    val session = admittingSession()
    val (socket, guest) = connectGuest(session)
    assertEquals(guest.value, users.getValue(guest).name)
    assertEquals(setOf("read"), session.guests[guest])
    socket.close()
    // Closing the socket ends the guest's lifetime, which removes both entries.
    waitFor { guest !in session.guests && guest !in users }
    project.close()
  }

  @Test
  fun `a permission change reaches the session and its guests while the session lives`() {
    val session = admittingSession()
    val (socket, guest) = connectGuest(session)
    // The assertions follow with no wait, so the refresh has already run by the time the set
    // returns.
    permissionManager.permissions = setOf("read", "write")
    assertEquals(setOf("read", "write"), session.permissions())
    assertEquals(setOf("read", "write"), session.guests[guest])
    // Once the session's lifetime ends its subscription is gone, so later changes no longer reach
    // it.
    session.definition.terminate()
    permissionManager.permissions = setOf("none")
    assertEquals(setOf("read", "write"), session.permissions())
    socket.close()
    project.close()
  }

  @Test
  fun `the stop action stores its flag, ends the session, removes guests and unregisters itself`() {
    val session = admittingSession()
    val (socket, guest) = connectGuest(session)
    // Runs the registered action as the IDE would, with an empty event.
    ActionManager.getInstance().getAction(SessionHost.STOP_ACTION_ID)!!.actionPerformed(AnActionEvent())
    assertEquals("true", PropertiesComponent.getInstance().getValue(""))
    // Ending the session closes its listener.
    assertThrows(ConnectException::class.java) { Socket("127.0.0.1", session.port) }
    waitFor { guest !in users }
    assertTrue(session.guests.isEmpty())
    // Removed by the session's termination handler.
    assertNull(ActionManager.getInstance().getAction(SessionHost.STOP_ACTION_ID))
    socket.close()
    project.close()
  }
}
