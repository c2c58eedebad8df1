// Stand-in for the host's reactive library: per-type stacks of process-wide values, and the logger factory type.
package com.jetbrains.rd.util

interface ILoggerFactory

class Statics<T : Any> private constructor() {
  private val stack = ArrayList<T>()

  fun push(value: T) {
    synchronized(stack) { stack += value }
  }

  companion object {
    private val all = HashMap<Class<*>, Statics<*>>()

    inline fun <reified T : Any> of(): Statics<T> = of(T::class.java)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(type: Class<T>): Statics<T> = synchronized(all) { all.getOrPut(type) { Statics<T>() } as Statics<T> }
  }
}
