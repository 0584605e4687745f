/*
 * Holds one product's summed quantity, net sales and profit, where profit is null when unknown.
 */
package com.lanlero.retailpos

data class ProductSalesRow(
    val name: String,
    val sku: String,
    val quantity: Long,
    val netSales: Long,
    val profit: Long?
)
