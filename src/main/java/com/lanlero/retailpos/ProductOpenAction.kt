/*
 * Binds a product into a no-argument action that opens its dialog.
 */
package com.lanlero.retailpos

internal class ProductOpenAction(
    private val activity: MainActivity,
    private val product: Product,
) : () -> Unit {
    override fun invoke() = activity.productDialog(product)
}
