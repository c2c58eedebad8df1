// Stand-in for the host's session backend: its relay client type, empty here.
package com.jetbrains.rd.platform.codeWithMe.network.turn

class TurnClient
