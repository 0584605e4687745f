/*
 * Immutable discount record: an amount, its reason and approval details.
 */
package com.lanlero.retailpos

data class Discount(
    val amount: Long,
    val reason: String,
    val approvalId: String?,
    val approvedBy: String,
)
