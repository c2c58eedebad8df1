// Stand-in for the host's reactive library: properties and maps whose changes can be watched for a lifetime.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.AbstractMap.SimpleImmutableEntry

open class Property<T>(initial: T) {
  private val listeners = ArrayList<(T) -> Unit>()

  var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      listeners.toList().forEach { it(newValue) }
    }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    listeners += handler
    lifetime.onTermination { listeners -= handler }
    handler(value)
  }
}

class OptProperty<T>(initial: T) : Property<T>(initial)

/** Mirrors this property into [target] while [lifetime] lives. */
fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

interface IViewableMap<K, V> : Map<K, V> {
  /** Calls [handler] for each present and later entry, with a lifetime that ends when the entry goes. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit)
}

class ViewableMap<K, V> private constructor(private val map: MutableMap<K, V>) : IViewableMap<K, V>, MutableMap<K, V> by map {
  private val entryLifetimes = HashMap<K, LifetimeDefinition>()
  private val views = ArrayList<Pair<Lifetime, (Lifetime, Map.Entry<K, V>) -> Unit>>()

  constructor() : this(LinkedHashMap())

  override fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val view = lifetime to handler
    views += view
    lifetime.onTermination { views -= view }
    map.entries.map { SimpleImmutableEntry(it) }.forEach { show(view, it) }
  }

  private fun show(view: Pair<Lifetime, (Lifetime, Map.Entry<K, V>) -> Unit>, entry: Map.Entry<K, V>) {
    val entryLifetime = entryLifetimes[entry.key]?.createNested() ?: return
    view.first.onTermination(entryLifetime::terminate)
    view.second(entryLifetime, entry)
  }

  override fun put(key: K, value: V): V? {
    val previous = remove(key)
    map[key] = value
    entryLifetimes[key] = LifetimeDefinition()
    views.toList().forEach { show(it, SimpleImmutableEntry(key, value)) }
    return previous
  }

  override fun remove(key: K): V? {
    val previous = map.remove(key)
    entryLifetimes.remove(key)?.terminate()
    return previous
  }
}

/** Mirrors every entry of this map, transformed, into [target] while [lifetime] lives. */
fun <K, V, R> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: MutableMap<K, R>, transform: (V) -> R) =
  view(lifetime) { entryLifetime, entry ->
    target[entry.key] = transform(entry.value)
    entryLifetime.onTermination { target.remove(entry.key) }
  }
