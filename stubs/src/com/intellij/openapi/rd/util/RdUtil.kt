// Stand-in for the host IDE's reactive-library glue: the project's lifetime and the coroutine host.
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime
  get() = lifetimeDefinition

object RdCoroutineHost {
  fun init() {}
}
