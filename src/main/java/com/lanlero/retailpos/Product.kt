/*
 * Value type carrying a product's identifiers, name, price, cost and stock fields.
 */
package com.lanlero.retailpos

data class Product(
    val id: String,
    val version: String,
    val sku: String,
    val name: String,
    val price: Long,
    val cost: Long,
    val tax: Int,
    val low: Int,
    val stock: Long,
)
