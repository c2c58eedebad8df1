// Stand-in for the host's session model: users and their properties.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

data class RdUserId(val clientIdValue: String)

class RdUserModel(val id: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties {
  val connected: Property<Boolean> = Property(false)
}
