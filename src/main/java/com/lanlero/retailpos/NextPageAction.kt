/*
 * Advances the activity's invoice report page by one, then re-renders.
 */
package com.lanlero.retailpos

internal class NextPageAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.invoiceReportPage++
        activity.render()
    }
}
