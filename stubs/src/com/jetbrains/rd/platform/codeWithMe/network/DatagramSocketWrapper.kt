// Stand-in for the host's session backend: its datagram socket type, empty here.
package com.jetbrains.rd.platform.codeWithMe.network

class DatagramSocketWrapper
