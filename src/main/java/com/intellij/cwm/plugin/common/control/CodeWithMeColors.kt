package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  const val COLOR_BUCKET_COUNT: Int = 8

  // The name picks its preferred bucket; when that is taken, the next free one; when all are taken, the preferred.
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: Collection<Int>): Int {
    val preferred = Math.floorMod(userName.hashCode(), COLOR_BUCKET_COUNT)
    return (0 until COLOR_BUCKET_COUNT).map { (preferred + it) % COLOR_BUCKET_COUNT }
             .firstOrNull { it !in occupiedBuckets } ?: preferred
  }
}
