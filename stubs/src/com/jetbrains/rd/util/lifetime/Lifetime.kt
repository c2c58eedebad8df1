// Stand-in for the host's reactive library: a lifetime runs its termination actions, newest first, when it ends.
package com.jetbrains.rd.util.lifetime

abstract class Lifetime {
  private val actions = ArrayList<() -> Unit>()

  private var isAlive: Boolean = true

  fun onTermination(action: () -> Unit) {
    val ended = synchronized(actions) { if (isAlive) { actions += action; false } else true }
    if (ended) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { onTermination(it::terminate) }

  protected fun terminateActions() {
    val pending = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.reversed().also { actions.clear() }
    }
    pending.forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateActions()
}
