/*
 * Keeps one listening session's state: the port ConnectionManager sets after launch, and a
 * reactive map from each guest to its permission set. A subscription to the shared permission
 * manager calls back into refreshPermissions, which replaces the session's set and every guest's
 * entry. That subscription and the stop action live as long as the session's lifetime definition.
 * Guests enter through addGuest and leave when their own lifetime ends.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.session.PermissionSource
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.permissions.SharedPermissionManager

// One hosted session: its lifetime, its bound port and its guests with the permissions they hold.
class SessionHost internal constructor(private val project: Project, val definition: LifetimeDefinition) :
  PermissionSource, ISessionProvider {
  var port: Int = 0
    internal set

  /**
   * A reactive map, so subscribers see each guest join, change permissions and leave.
   */
  val guests: ViewableMap<ClientId, Set<String>> = ViewableMap()

  /**
   * Read without a lock by permissions() while refreshPermissions swaps in a whole new set.
   * Volatile makes the new set visible to other threads.
   */
  @Volatile
  private var permissions: Set<String> = SharedPermissionManager.getInstance().permissions

  init {
    SharedPermissionManager.getInstance().subscribe(definition, PermissionsListener(this))
    val actionManager = ActionManager.getInstance()
    actionManager.registerAction(STOP_ACTION_ID, StopSessionAction(definition, "Stop Session"))
    // Unregistering is tied to the session's end, so the action disappears when the session stops
    // or the project closes.
    definition.onTermination { actionManager.unregisterAction(STOP_ACTION_ID) }
  }

  override fun permissions(): Set<String> = permissions

  override fun addGuest(lifetime: Lifetime, clientId: ClientId, permissions: Set<String>) {
    FollowMeManager.getInstance(project).registerUser(lifetime, clientId, clientId.value)
    guests[clientId] = permissions
    // The user registered above and this entry both depend on the guest's lifetime, so a closed
    // socket removes both.
    lifetime.onTermination { guests.remove(clientId) }
  }

  fun refreshPermissions() {
    permissions = SharedPermissionManager.getInstance().permissions
    // The keys are copied first so the map is not iterated while it is written. Every guest gets
    // the same new set, which replaces any set given at addGuest.
    guests.keys.toList().forEach { guests[it] = permissions }
  }

  companion object {
    const val STOP_ACTION_ID: String = "StopSessionAction"
  }
}
