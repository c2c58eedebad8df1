// Stand-in for the host IDE's in-place refactoring: there is no UI here, so its balloon setting does nothing.
package com.intellij.refactoring.rename.inplace

object InplaceRefactoring {
  fun setShowBalloonInHeadlessMode(show: Boolean) {}
}
