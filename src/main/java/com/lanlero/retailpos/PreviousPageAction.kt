/*
 * Moves the invoice report back one page, then re-renders the activity.
 */
package com.lanlero.retailpos

internal class PreviousPageAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.invoiceReportPage--
        activity.render()
    }
}
