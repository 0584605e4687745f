/*
 * Builds the till's totals card from the cart through cartTotals, subtracts the activity's current
 * discount and keeps the result in total for the checkout dialog. The discount dialog sets
 * activity.discount directly for an admin; for anyone else it posts the admin's credentials to
 * /api/discounts/approve and passes the reply to DiscountApprovalCallback. Checkout opens a dialog
 * whose fields are passed to CheckoutDialogShowListener when it shows. paymentDialogComplete then
 * runs PaymentCheckout and PaymentReceiptDone as one task. total is only recomputed in refresh, so
 * refresh has to run after any cart or discount change.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.text.InputType
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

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

/** The till's totals under the cart, with the Discount and Checkout buttons. */
class CheckoutPanel(private val activity: MainActivity) : LinearLayout(activity) {
    private val ui = DashboardUi(activity)
    // Written only by refresh; checkoutDialog reads it when the dialog is built.
    var total = 0L
        private set

    init {
        orientation = VERTICAL
        // Runs once here so the panel has its card before anything calls refresh.
        refresh()
    }

    /** Redraws the totals from the cart and the current discount. */
    fun refresh() {
        // Each refresh rebuilds the whole card; without clearing, a second card would stack under
        // the first.
        removeAllViews()
        val (subtotal, tax) = cartTotals(activity)
        val off = activity.discount.value?.amount ?: 0L
        // For example, a 10000 subtotal plus 1600 tax less a 1500 discount gives 10100.
        total = subtotal + tax - off
        val card = ui.card(this)
        fun line(name: String, value: String, size: Float = 15f) = card.addView(ui.row().apply {
            addView(ui.text(name, size), LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ui.text(value, size, ui.ink, "sans-serif-medium"))
        })
        line("Subtotal", money(subtotal))
        line("Tax", money(tax))
        activity.discount.value?.let { line("Discount (${it.reason})", "-" + money(it.amount)) }
        line("Total", money(total), 20f)
        card.addView(ui.row().apply {
            addView(ui.secondaryButton("Discount") { discountDialog() }, LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = ui.dp(6) })
            addView(ui.primaryButton("Checkout") { checkoutDialog() }, LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = ui.dp(6) })
        })
    }

    /** An admin's discount applies at once; anyone else's needs an admin's username and password, checked online. */
    private fun discountDialog() {
        val user = activity.user ?: return
        val amount = activity.input("Discount amount", type = MainActivity.DECIMAL)
        val reason = activity.spinner(DISCOUNT_REASONS)
        val admin = activity.input("Administrator username")
        val password = activity.input("Administrator password", type = MainActivity.PASSWORD)
        val form = activity.form(amount, reason)
        // The admin and password fields are always created, but only non-admins see them, and only
        // non-admins have them sent.
        if (!user.isAdmin()) listOf(activity.label("An administrator must approve this discount.", 13f), admin, password).forEach(form::addView)
        activity.sheet("Discount", form, "Apply") { _, dialog ->
            val off = centsOrNull(amount.text.toString())
            val why = reason.selectedItem as String
            when {
                // The handler sets the field error and returns without dismissing, so the cashier
                // can correct the amount.
                off == null || off <= 0 -> amount.error = "Enter an amount, e.g. 150.00"
                user.isAdmin() -> {
                    // The admin's own name is recorded with the discount, and the third argument
                    // is left null.
                    activity.discount.value = Discount(off, why, null, user.getString("name"))
                    dialog.dismiss()
                    refresh()
                }
                else -> activity.taskResult({
                    activity.connection.request(
                        "/api/discounts/approve", activity.connection.token(user.getString("id")),
                        JSONObject().put("username", admin.text.toString().trim()).put("password", password.text.toString())
                            .put("amount", off).put("reason", why),
                    )
                }, DiscountApprovalCallback(activity, off, why, dialog, password))
            }
        }
    }

    private fun checkoutDialog() {
        // An empty cart shows an alert and opens no dialog.
        if (activity.cart.isEmpty()) return activity.alert("Add items first.")
        val payment = activity.spinner(MainActivity.PAYMENTS)
        val tendered = activity.input("Amount received", type = MainActivity.DECIMAL)
        val email = activity.input("Receipt email (optional)", type = MainActivity.EMAIL)
        val phone = activity.input("Text receipt to phone (optional)", type = InputType.TYPE_CLASS_PHONE)
        val print = CheckBox(activity).apply { text = "Print receipt" }
        val pdf = CheckBox(activity).apply { text = "Share PDF receipt" }
        val form = activity.form(activity.label("Total ${money(total)}", 18f, true), payment, tendered, email, phone, print, pdf)
        // The positive button gets no listener here; the dialog and its fields go to
        // CheckoutDialogShowListener once it is shown.
        val dialog = AlertDialog.Builder(activity).setTitle("Checkout").setView(ScrollView(activity).apply { addView(form) })
            .setPositiveButton("Complete sale", null).setNegativeButton("Cancel", null).create()
        dialog.setOnShowListener(CheckoutDialogShowListener(dialog, activity, payment, tendered, total, email, phone, print, pdf))
        dialog.show()
    }
}

/** The cart's subtotal and tax; line tax is rounded half up from basis points as Store.checkout does. */
internal fun cartTotals(activity: MainActivity): Pair<Long, Long> {
    // Products are indexed by id so each cart line needs one lookup; a line whose product is gone
    // is skipped below.
    val products = activity.db.products().associateBy { it.id }
    var subtotal = 0L
    var tax = 0L
    for ((id, quantity) in activity.cart) {
        val product = products[id] ?: continue
        subtotal += product.price * quantity
        // Tax is in basis points and rounded per line: price 1999 × 3 at 1600 gives (5997 × 1600 +
        // 5000) / 10000 = 960. Line sums can therefore differ from rounding the total once.
        tax += (product.price * quantity * product.tax + 5_000) / 10_000
    }
    return subtotal to tax
}

/** Records the sale once the SMS permission question, if any, has been answered. */
internal fun paymentDialogComplete(
    activity: MainActivity,
    user: JSONObject,
    items: Map<String, Int>,
    payment: String,
    received: Long,
    mailTo: String,
    discount: Discount?,
    dialog: AlertDialog,
    smsTo: String?,
    printIt: CheckBox,
    pdf: CheckBox,
    granted: Boolean,
) {
    // The sale is recorded by PaymentCheckout; PaymentReceiptDone receives the SMS target, the
    // permission answer and both receipt checkboxes.
    activity.task(
        PaymentCheckout(activity, user, items, payment, received, mailTo, discount),
        PaymentReceiptDone(dialog, activity, smsTo, granted, mailTo, printIt, pdf),
    )
}
