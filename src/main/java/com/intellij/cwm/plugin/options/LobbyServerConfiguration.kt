/*
 * States of the lobby setting; only Public carries the URL that join links need.
 */
package com.intellij.cwm.plugin.options

class LobbyServerUrl(val serverURL: String, val isEditable: Boolean)

sealed class LobbyServerConfiguration {
  object Disabled : LobbyServerConfiguration()

  object Loading : LobbyServerConfiguration()

  class Enterprise : LobbyServerConfiguration()

  class Public(val url: LobbyServerUrl) : LobbyServerConfiguration()
}
