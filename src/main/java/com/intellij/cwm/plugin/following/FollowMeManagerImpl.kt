/*
 * Binds the following manager to a project's lifetime and registers the host user as soon as it is
 * built. Dispatch-thread checks go to the application, and each retargeted follow is logged at
 * info level.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserModel

class FollowMeManagerImpl(project: Project) : FollowMeManager(project.lifetime) {
  init {
    initializeHostUser(project.lifetime)
  }

  override fun assertIsDispatchThread() = application.assertIsDispatchThread()

  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    // With alice following bob, who follows the host, this logs "alice follows Host through bob".
    logger<FollowMeManager>().info("${who.value} follows ${transitiveFollowId.value} through ${whomUser.name}")
  }
}
