package com.lanlero.retailpos

// The reasons a cashier picks from when giving a discount.
internal val DISCOUNT_REASONS = listOf(
    "Regular customer",
    "Bulk purchase",
    "Contractor / fundi price",
    "Price match",
    "Damaged or old stock",
    "Staff purchase",
    "Promotion / offer",
    "Rounding off the total",
)
