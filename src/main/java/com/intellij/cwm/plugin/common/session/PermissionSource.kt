/*
 * Supplies a permission set; SessionHost answers with the latest shared one.
 */
package com.intellij.cwm.plugin.common.session

interface PermissionSource {
  fun permissions(): Set<String>
}
