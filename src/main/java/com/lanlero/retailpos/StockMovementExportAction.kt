/*
 * Turns each stock report row into seven text cells, in the same order as the header row, and
 * passes both to the activity's shareReport.
 */
package com.lanlero.retailpos

/** Exports the report currently on screen as opening, movement and closing balances. */
internal class StockMovementExportAction(
    private val stock: List<StockReportRow>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val export =
            stock.map {
                // Cell order must match the header list below; numbers are written with plain
                // toString.
                listOf(
                    it.name,
                    it.sku,
                    it.opening.toString(),
                    it.added.toString(),
                    it.sold.toString(),
                    it.removed.toString(),
                    it.closing.toString(),
                )
            }
        activity.shareReport(
            listOf("Product", "SKU", "Opening", "Added", "Sold", "Removed", "Closing"),
            export,
        )
    }
}
