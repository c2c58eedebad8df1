/*
 * Tests the following manager on a freshly opened project, and a bare subclass on its own
 * lifetime, so each test starts with only the host registered. The tests cover colour buckets and
 * connection state for new users, removal of users and follow links when a user's lifetime ends,
 * follow queries and retargeting through a follower, and the bucket rule on its own.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.localId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.idea.openProject
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.BackendUserSettings
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FollowMeManagerTest {
  private val project = openProject(Files.createTempDirectory("project"))
  private val manager = FollowMeManager.getInstance(project)
  private val alice = ClientId("alice")
  private val bob = ClientId("bob")

  /**
   * Each user gets its own lifetime nested in the project's; terminating it unregisters just that
   * user.
   */
  private fun register(clientId: ClientId) = project.lifetime.createNested().also { manager.registerUser(it, clientId, clientId.value) }

  @Test
  fun `users get free colour buckets, mirror their connection and leave with their lifetime`() {
    // The host is present before any guest, under the host user name.
    assertEquals(BackendUserSettings.getHostUserName(), manager.getUser(localId).name)
    val aliceLifetime = register(alice)
    register(bob)
    val aliceBucket = manager.getUser(alice).colorBucket
    // The host, alice and bob hold three different buckets because each newcomer takes a free one.
    assertEquals(3, manager.users.values.map { it.colorBucket }.toSet().size)
    assertEquals(setOf(localId, alice, bob), manager.connectedUsers.keys)

    // Properties are found by an RdUserId built from the client id's value.
    val aliceProperties = manager.getUserProperties(RdUserId("alice"))!!
    assertTrue(aliceProperties.connected.value)
    // Clearing the flag on the connectable user shows in the user properties and drops alice from
    // connectedUsers, while she remains in users.
    manager.connectableUsers.getValue(alice).connected.value = false
    assertFalse(aliceProperties.connected.value)
    assertEquals(setOf(localId, bob), manager.connectedUsers.keys)

    manager.registerFollower(localId, alice)
    manager.registerFollower(alice, bob)
    // Ending alice's lifetime removes her from every map and clears both follow links that name
    // her, as leader and as follower.
    aliceLifetime.terminate()
    assertEquals(setOf(localId, bob), manager.users.keys)
    assertEquals(setOf(localId, bob), manager.connectableUsers.keys)
    assertNull(manager.getUserProperties(RdUserId("alice")))
    assertTrue(manager.followers.isEmpty())
    register(alice)
    // She gets her old bucket back: the choice depends only on her name and on the buckets still
    // held, and bob never took hers.
    assertEquals(aliceBucket, manager.getUser(alice).colorBucket)
  }

  @Test
  fun `following answers as registered and a follower of a follower is retargeted to the leader`() {
    register(alice)
    register(bob)
    manager.registerFollower(bob, localId)
    assertTrue(manager.isClientFollowingHost(bob))
    // alice asks to follow bob, who follows the host, so she is retargeted to the host and listed
    // after bob.
    manager.registerFollower(alice, bob)
    assertTrue(manager.isFollowing(alice, localId))
    assertEquals(listOf(bob, alice), manager.getFollowers(localId))

    manager.unregisterFollower(bob)
    assertFalse(manager.isClientFollowingHost(bob))
    // alice still follows the host after bob stops, and now the host also follows her, which
    // counts as full sync.
    manager.registerFollower(localId, alice)
    assertTrue(manager.isHostFollowingClient(alice))
    assertTrue(manager.isFullSyncBetween(alice, localId))
    assertTrue(manager.isFullSyncBetweenHostAndClient(alice))
    assertEquals(listOf(localId), manager.getFollowers(alice))
    // Only the host follows alice, so the list without the host is empty.
    assertEquals(emptyList<ClientId>(), manager.getFollowersWithoutHost(alice))
    // An unknown client throws IllegalStateException rather than giving null.
    assertThrows(IllegalStateException::class.java) { manager.getUser(ClientId("unknown")) }
  }

  @Test
  fun `retargeting is reported with the leader's leader`() {
    val reports = mutableListOf<String>()
    // No host user is registered for this bare manager, and retargets are recorded instead of
    // logged.
    val recording = object : FollowMeManager(LifetimeDefinition()) {
      override fun assertIsDispatchThread() {}
      override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
        reports += "${who.value} -> ${whomUser.name} -> ${transitiveFollowId.value}"
      }
    }
    // The host id is registered like a guest, named by its value, so it appears as "Host" in the
    // report.
    listOf(alice, bob, localId).forEach { recording.registerUser(LifetimeDefinition(), it, it.value) }
    recording.registerFollower(bob, localId)
    recording.registerFollower(alice, bob)
    // Only alice was retargeted; bob followed the host directly and gave no report.
    assertEquals(listOf("alice -> bob -> Host"), reports)
  }

  @Test
  fun `a taken colour bucket passes to the next free one, and all taken gives the preferred`() {
    // With nothing occupied, the result is the name's own bucket.
    val preferred = CodeWithMeColors.calculateColorBucketForUser("carol", emptyList())
    val next = (preferred + 1) % CodeWithMeColors.COLOR_BUCKET_COUNT
    assertEquals(next, CodeWithMeColors.calculateColorBucketForUser("carol", listOf(preferred)))
    // With all eight buckets occupied, the preferred one is returned anyway.
    assertEquals(preferred, CodeWithMeColors.calculateColorBucketForUser("carol", (0 until CodeWithMeColors.COLOR_BUCKET_COUNT).toList()))
  }
}
