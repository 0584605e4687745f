/*
 * Holds sales totals. average is the integer total per receipt, or zero when there are no
 * receipts.
 */
package com.lanlero.retailpos

data class SalesSummary(val total: Long, val receipts: Int, val items: Int, val profit: Long) {
    val average get() = if (receipts == 0) 0L else total / receipts
}
