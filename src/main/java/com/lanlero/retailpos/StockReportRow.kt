/*
 * Holds one product's stock movements. closing is opening plus added, minus sold and removed.
 */
package com.lanlero.retailpos

data class StockReportRow(
    val name: String,
    val sku: String,
    val archived: Boolean,
    val opening: Long,
    val added: Long,
    val sold: Long,
    val removed: Long,
) {
    val closing: Long get() = opening + added - sold - removed
}
