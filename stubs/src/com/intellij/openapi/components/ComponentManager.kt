// Stand-in for the host IDE's service container: services are created once, on first request, from the
// implementation that plugin.xml registers or else from the requested class, through its (owner) or no-argument
// constructor.
package com.intellij.openapi.components

import com.intellij.util.application

abstract class ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  protected abstract val registeredServices: Map<String, String>

  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = Class.forName(registeredServices[serviceClass.name] ?: serviceClass.name)
    val constructor = implementation.declaredConstructors.firstOrNull {
      it.parameterCount == 0 || it.parameterCount == 1 && it.parameterTypes[0].isInstance(this)
    } ?: return null
    constructor.isAccessible = true
    val service = serviceClass.cast(if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this))
    services[serviceClass] = service
    return service
  }
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

inline fun <reified T : Any> service(): T = application.service()

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): Throwable =
  IllegalStateException("Cannot create service ${serviceClass.name} in $componentManager")
