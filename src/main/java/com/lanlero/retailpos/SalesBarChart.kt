/*
 * Draws a bar chart of daily sales amounts, one bar per value with its label beneath, and builds a
 * matching spoken description for accessibility. Values and labels are fixed at construction.
 * onDraw scales each bar against the largest value, highlights the last bar with its compact
 * amount above it, and shows a placeholder message when no value is above zero. All sizes are
 * given in dp and converted to pixels through px.
 */
package com.lanlero.retailpos

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class SalesBarChart(
    context: Context,
    private val values: List<Long>,
    private val labels: List<String>,
) : View(context) {
    private val density = context.resources.displayMetrics.density
    private fun px(value: Float) = value * density

    init {
        // zip stops at the shorter list, so values or labels without a partner are left out of the
        // description.
        contentDescription = "Sales for the last ${values.size} days: " +
            labels.zip(values).joinToString(", ") { (label, value) -> "$label ${DashboardUi.amount(value)}" }
    }

    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(196, 225, 226) }
    private val active = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 105, 110) }
    private val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(232, 237, 240) }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(236, 240, 243); strokeWidth = px(1f) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(98, 112, 128); textSize = px(11.5f); textAlign = Paint.Align.CENTER
    }
    private val value = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(20, 34, 51); textSize = px(12f); textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (values.isEmpty()) return
        val topPad = px(22f)
        val bottomPad = px(24f)
        val chartHeight = height - topPad - bottomPad
        // Each value gets an equal horizontal slot, and the bar fills 54% of it, centred. For
        // example, width 500 with 5 values gives a slot of 100 and a bar of 54.
        val slot = width.toFloat() / values.size
        val barWidth = slot * 0.54f
        val radius = px(6f)

        for (i in 0..2) {
            val y = topPad + (chartHeight * i / 3f)
            canvas.drawLine(0f, y, width.toFloat(), y, grid)
        }
        canvas.drawLine(0f, topPad + chartHeight, width.toFloat(), topPad + chartHeight, grid)
        // max is the largest value, or 0 when every value is zero or negative; that case draws the
        // placeholder text and flat bars.
        val max = values.max().takeIf { it > 0L } ?: 0L
        if (max == 0L) {
            canvas.drawText(
                "No sales in the last ${values.size} days",
                width / 2f,
                topPad + chartHeight / 2f,
                text,
            )
        }
        values.forEachIndexed { index, amount ->
            val center = index * slot + slot / 2f
            // Non-positive amounts get a 4dp stub. Positive amounts scale against max but never
            // drop below 4dp: amount 50 with max 200 and chartHeight 160 gives 40.
            val barHeight = if (max == 0L || amount <= 0L) px(4f) else
                maxOf(px(4f), chartHeight * amount / max)
            val top = topPad + chartHeight - barHeight
            val paint = when {
                amount <= 0L -> empty
                index == values.lastIndex -> active
                else -> bar
            }
            canvas.drawRoundRect(RectF(center - barWidth / 2f, top, center + barWidth / 2f, topPad + chartHeight), radius, radius, paint)
            if (index == values.lastIndex && amount > 0L) {
                canvas.drawText(DashboardUi.compact(amount), center, top - px(6f), value)
            }
            // The text paint is shared by all labels, so its colour is set again on every
            // iteration.
            text.color = if (index == values.lastIndex) Color.rgb(20, 34, 51) else Color.rgb(98, 112, 128)
            // A value with no matching label draws empty text.
            canvas.drawText(labels.getOrElse(index) { "" }, center, height - px(6f), text)
        }
    }
}
