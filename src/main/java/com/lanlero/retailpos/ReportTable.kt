/*
 * Draws a horizontally scrollable table of text rows with rounded corners, and merges sale lines
 * into per-product rows for such reports. Each showRows call rebuilds the grid from scratch: a
 * heading row, then data rows in pages of 100 behind a Show more button, then an optional totals
 * row once every row is shown. productSales walks every line of every sale, merges lines by
 * productId and sorts the result by name.
 */
package com.lanlero.retailpos

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class ReportTable(context: Context, private val headers: List<String>, minimumWidthDp: Int) : HorizontalScrollView(context) {
    /**
     * The minimum width in dp forces horizontal scrolling on narrow screens, and clipToOutline
     * keeps shaded rows inside the rounded corners.
     */
    private val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; minimumWidth = dp(minimumWidthDp); background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(12).toFloat(); setStroke(dp(1), Color.rgb(214, 224, 229)) }; clipToOutline = true }

    /**
     * isFillViewport stretches the grid to the screen width when the screen is wider than that
     * minimum.
     */
    init { isFillViewport = true; addView(grid, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }

    /**
     * Converts dp to pixels, dropping any fraction.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun addRow(values: List<String>, heading: Boolean = false, total: Boolean = false, onClick: (() -> Unit)? = null) {
        // A row becomes focusable and clickable only when an onClick is given, and heading and
        // total rows share the tinted background.
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(46); setPadding(dp(10), dp(6), dp(10), dp(6)); if (heading || total) setBackgroundColor(Color.rgb(232, 241, 241)); onClick?.let { click -> isFocusable = true; setOnClickListener { click() } } }
        // The first column has weight 2.1 against 1 for each other column, so with four columns it
        // takes 2.1/5.1 of the row.
        values.forEachIndexed { i, text ->
            row.addView(TextView(context).apply {
                this.text = text; textSize = 13f; gravity = if (i == 0) Gravity.START else Gravity.END; setPadding(dp(2), 0, dp(2), 0)
                setTextColor(if (heading) Color.rgb(0, 105, 110) else Color.rgb(23, 37, 49)); if (heading || total || i == 0) setTypeface(null, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, if (i == 0) 2.1f else 1f))
        }
        // A 1dp divider goes above every non-heading row, so no line sits above the header.
        if (!heading) grid.addView(View(context).apply { setBackgroundColor(Color.rgb(226, 233, 237)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
        grid.addView(row)
    }

    fun showRows(values: List<List<String>>, emptyMessage: String, totals: List<String>? = null, select: ((Int) -> Unit)? = null) {
        grid.removeAllViews()
        addRow(headers, heading = true)
        // With no rows, the heading and the message are shown and totals are skipped.
        if (values.isEmpty()) return grid.addView(TextView(context).apply { text = emptyMessage; setPadding(dp(12), dp(18), dp(12), dp(18)) })
        var shown = 0
        val more = Button(context).apply { text = "Show more"; isAllCaps = false }
        // Each call adds up to 100 more rows. With 250 rows, shown moves 0 to 100 to 200 to 250,
        // and the button appears twice before the totals row.
        fun append() {
            // Removing the button first lets it be re-added below the new rows.
            grid.removeView(more)
            val end = minOf(shown + 100, values.size)
            (shown until end).forEach { index -> addRow(values[index], onClick = select?.let { callback -> { callback(index) } }) }
            shown = end
            // Totals appear only after the last page.
            if (shown < values.size) grid.addView(more) else if (totals != null) addRow(totals, total = true)
        }
        more.setOnClickListener { append() }
        append()
    }
}

fun productSales(sales: List<JSONObject>): List<ProductSalesRow> {
    // Insertion-ordered map keyed by productId, one row per product.
    val totals = LinkedHashMap<String, ProductSalesRow>()
    sales.forEach { sale -> sale.getJSONArray("lines").objects().forEach { line ->
        val id = line.getString("productId")
        val old = totals[id]
        val qty = line.getLong("qty")
        // Profit adds price minus cost times qty per line, so price 500, cost 300 and qty 2 give
        // 400. A later line with no cost makes it null, and it stays null after that.
        val revenue = line.getLong("price") * qty
        // Profit stays unknown once any line of the product has no cost.
        val profit = if (line.has("cost") && !line.isNull("cost") && (old == null || old.profit != null))
            (old?.profit ?: 0L) + revenue - line.getLong("cost") * qty else null
        // The name and sku come from the first line seen for the product.
        totals[id] = ProductSalesRow(old?.name ?: line.getString("name"), old?.sku ?: line.getString("sku"), (old?.quantity ?: 0L) + qty, (old?.netSales ?: 0L) + revenue, profit)
    } }
    val order = String.CASE_INSENSITIVE_ORDER
    // sortedWith is stable, so names that differ only in case keep first-seen order.
    return totals.values.sortedWith(Comparator { a, b -> order.compare(a.name, b.name) })
}
