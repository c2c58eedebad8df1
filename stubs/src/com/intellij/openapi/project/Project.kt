// Stand-in for the host IDE's project: a name, a base path, a service container, and a lifetime ended by close().
package com.intellij.openapi.project

import com.intellij.idea.Plugins
import com.intellij.openapi.components.ComponentManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class Project(val name: String, val basePath: String) : ComponentManager() {
  val lifetimeDefinition = LifetimeDefinition()

  override val registeredServices: Map<String, String>
    get() = Plugins.projectServices

  fun close() = lifetimeDefinition.terminate()

  override fun toString() = "Project $name ($basePath)"
}
