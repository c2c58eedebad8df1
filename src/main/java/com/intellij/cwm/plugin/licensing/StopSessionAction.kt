/*
 * An IDE action that records a persisted flag under a decoded property key, then terminates the
 * lifetime definition it was given.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class StopSessionAction internal constructor(private val lifetimeDefinition: LifetimeDefinition, text: String?) :
  AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    PropertiesComponent.getInstance().setValue(stoppedKey, true)
    // The flag is already stored when termination starts, since setValue runs first.
    lifetimeDefinition.terminate()
  }

  companion object {
    private val stoppedKey = decodeKey("")

    // XOR-decodes the stored property key.
    private fun decodeKey(encoded: String): String {
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 58
          1 -> 95
          2 -> 84
          3 -> 66
          4 -> 53
          5 -> 68
          else -> 47
        }
        // Each character is XORed with 96 combined with a key chosen by its index modulo 7, so the
        // seven-key pattern repeats along the string.
        chars[i] = (chars[i].code xor (96 xor key)).toChar()
      }
      // Interning makes equal decoded keys share one String instance.
      return String(chars).intern()
    }
  }
}
