// Stand-in for the host's session backend: its obfuscated types, empty here.
package com.jetbrains.rd.platform.codeWithMe

class S {
  class o
}

class Q {
  class C
}
