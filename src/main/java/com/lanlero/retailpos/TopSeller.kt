/*
 * Holds one product's name, quantity sold and revenue for a top-sellers list.
 */
package com.lanlero.retailpos

data class TopSeller(val name: String, val qty: Int, val revenue: Long)
