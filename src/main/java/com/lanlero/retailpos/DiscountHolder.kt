package com.lanlero.retailpos

/** Mutable holder for the current discount. */
class DiscountHolder { var value: Discount? = null }
