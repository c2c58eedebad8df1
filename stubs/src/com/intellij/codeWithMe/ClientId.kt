// Stand-in for the host IDE's client id: the host's own id and one per guest.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("Host")
  }
}
