// Stand-in for the host's session backend: its obfuscated connection-info type, empty here.
package com.jetbrains.codeWithMe

class S {
  class m
}
