// Stand-in for the host IDE's action system: actions, their event, and the registry of actions by id.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

abstract class AnAction(val templateText: String?) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent

class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun registerAction(actionId: String, action: AnAction) {
    actions[actionId] = action
  }

  fun unregisterAction(actionId: String) {
    actions.remove(actionId)
  }

  fun getAction(actionId: String): AnAction? = actions[actionId]

  companion object {
    fun getInstance(): ActionManager = service()
  }
}
