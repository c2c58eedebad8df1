/*
 * Keeps the lobby URL in a state flow, always as an editable Public configuration. It is read at
 * construction from the stored property, or the default when none is stored, and stored again on
 * every change.
 */
package com.intellij.cwm.plugin.options

import com.intellij.ide.util.PropertiesComponent
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// The lobby server that join links are made with, kept in PropertiesComponent.
class CodeWithMeSystemSettings {
  private val config = MutableStateFlow(publicLobby(PropertiesComponent.getInstance().getValue(LOBBY_URL_KEY) ?: DEFAULT_LOBBY_URL))

  val currentConfig: StateFlow<LobbyServerConfiguration> = config

  fun setLobbyUrlToPropertiesComponent(url: URL) {
    PropertiesComponent.getInstance().setValue(LOBBY_URL_KEY, url.toString())
    // Updating the flow as well as the property lets holders of currentConfig see the change at
    // once. A new instance reads the same value back from the property.
    config.value = publicLobby(url.toString())
  }

  private fun publicLobby(url: String) = LobbyServerConfiguration.Public(LobbyServerUrl(url, true))

  companion object {
    const val DEFAULT_LOBBY_URL: String = "https://lobby.invalid"
    private const val LOBBY_URL_KEY = "lobby.server.url"
  }
}
