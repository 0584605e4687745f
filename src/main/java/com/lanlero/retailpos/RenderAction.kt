/*
 * Wraps the activity's render call as a reusable no-argument callback.
 */
package com.lanlero.retailpos

internal class RenderAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.render()
    }
}
