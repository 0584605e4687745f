/*
 * Calls work in place, with no dispatcher switch, and returns its result.
 */
package com.lanlero.retailpos

internal suspend fun <T> taskValue(work: () -> T): T {
    return work()
}
