// Stand-in for the host IDE's stored properties: in-memory values, an application service.
package com.intellij.ide.util

import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent private constructor() {
  private val values = ConcurrentHashMap<String, String>()

  fun getValue(name: String): String? = values[name]

  fun setValue(name: String, value: String) {
    values[name] = value
  }

  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())

  companion object {
    fun getInstance(): PropertiesComponent = service()
  }
}
