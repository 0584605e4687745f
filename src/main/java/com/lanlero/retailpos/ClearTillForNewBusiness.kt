package com.lanlero.retailpos

/** Clears the till for the new business when the directory login asks for it. */
internal class ClearTillForNewBusiness(private val activity: MainActivity) : () -> Unit {
    /**
     * Passed to loginThroughDirectory, which decides whether to call it.
     */
    override fun invoke() { activity.clearTillForNewBusiness() }
}
