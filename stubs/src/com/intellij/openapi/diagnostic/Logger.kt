// Stand-in for the host IDE's logger: writes to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun info(message: String) = System.err.println("INFO [$category] $message")

  fun error(message: String, t: Throwable? = null) {
    System.err.println("ERROR [$category] $message")
    t?.printStackTrace()
  }

  companion object {
    /**
     * Uses the bare class name; IntelliJ prefixes the category with '#'.
     */
    fun getInstance(category: Class<*>): Logger = Logger(category.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
