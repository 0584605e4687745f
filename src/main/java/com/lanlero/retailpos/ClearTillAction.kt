package com.lanlero.retailpos

/** Removes the previous business's local till state before another sign-in. */
internal class ClearTillAction(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * It is handed to loginThroughDirectory, which decides whether and when it runs.
     */
    override fun invoke() {
        activity.clearTillForNewBusiness()
    }
}
