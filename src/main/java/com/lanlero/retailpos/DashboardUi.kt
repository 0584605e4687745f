/*
 * Builds the dashboard's Android views in code from a fixed colour palette, and formats cent
 * amounts as KES strings. Sizes pass through dp, so padding, radii and margins scale with screen
 * density. card, sectionHeader and tileRow attach what they build to the given parent, while the
 * other builders return detached views; tile output is what tileRow places. The companion's
 * formatters need no Context.
 */
package com.lanlero.retailpos

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

/** Small view helpers + shared palette shared by the dashboard screens. */
class DashboardUi(private val context: Context) {

    val ink = Color.rgb(20, 34, 51)
    val muted = Color.rgb(98, 112, 128)
    val line = Color.rgb(228, 233, 237)
    val teal = Color.rgb(0, 105, 110)
    val tealDark = Color.rgb(0, 72, 78)
    val tealSoft = Color.rgb(226, 241, 241)
    val red = Color.rgb(179, 38, 30)
    val redSoft = Color.rgb(252, 232, 230)
    val amber = Color.rgb(138, 83, 0)
    val amberSoft = Color.rgb(255, 241, 214)
    val green = Color.rgb(30, 123, 79)
    val greenSoft = Color.rgb(227, 244, 234)

    /**
     * Multiplies by display density and truncates toward zero. For example, at density 2.75,
     * dp(18) is 49.5 and becomes 49, and dp(1) becomes 2.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Radius is in dp. A non-null stroke adds a 1dp border in that colour, and null leaves the
     * shape borderless.
     */
    fun rounded(fill: Int, radius: Int = 16, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radius).toFloat()
            stroke?.let { setStroke(dp(1), it) }
        }

    /**
     * The textSize setter reads size as sp. weight is a font family name such as
     * sans-serif-medium, and null keeps the default typeface.
     */
    fun text(value: String, size: Float, color: Int = ink, weight: String? = null): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            includeFontPadding = false
            weight?.let { typeface = Typeface.create(it, Typeface.NORMAL) }
        }

    /**
     * Locale.ROOT keeps the uppercase result the same whatever the device language is.
     */
    fun overline(value: String, color: Int = muted): TextView =
        text(value.uppercase(Locale.ROOT), 11.5f, color, "sans-serif-medium").apply {
            letterSpacing = 0.08f
        }

    fun column(): LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /** White surface card with a hairline border and a soft shadow. */
    fun card(parent: LinearLayout, padding: Int = 18, gap: Int = 12): LinearLayout {
        val card = column().apply {
            background = rounded(Color.WHITE, 18, line)
            setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
            elevation = dp(1).toFloat()
        }
        parent.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(gap)
        })
        return card
    }

    fun pill(value: String, fg: Int, bg: Int): TextView =
        text(value, 12f, fg, "sans-serif-medium").apply {
            background = rounded(bg, 999)
            setPadding(dp(10), dp(4), dp(10), dp(4))
            maxLines = 1
        }

    /**
     * Sets only a colour and no size, so the layout params used when adding it decide its
     * thickness.
     */
    fun divider(): View = View(context).apply { setBackgroundColor(line) }

    /** Header row with the title and an optional trailing view, used above card groups. */
    fun sectionHeader(parent: LinearLayout, title: String, trailing: View? = null) {
        parent.addView(row().apply {
            // Zero width with weight 1 gives the title all the space the trailing view leaves,
            // which pushes that view to the row's end.
            addView(
                text(title, 17f, ink, "sans-serif-medium"),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            trailing?.let { addView(it) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })
    }

    fun link(value: String, action: () -> Unit): TextView =
        text(value, 14f, teal, "sans-serif-medium").apply {
            setPadding(dp(8), dp(6), 0, dp(6))
            setOnClickListener { action() }
        }

    /** One of the row of hero metric cards — label, big value, supporting line. */
    fun tile(
        label: String,
        value: String,
        caption: String,
        captionColor: Int = muted,
    ): LinearLayout = column().apply {
        background = rounded(Color.WHITE, 18, line)
        elevation = dp(1).toFloat()
        setPadding(dp(16), dp(14), dp(16), dp(14))
        addView(overline(label))
        addView(text(value, 22f, ink, "sans-serif-medium").apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(8), 0, dp(4))
        })
        addView(text(caption, 12.5f, captionColor).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
    }

    /** Two tiles side by side with the standard dashboard gap. */
    fun tileRow(parent: LinearLayout, left: View, right: View) {
        parent.addView(row().apply {
            gravity = Gravity.TOP
            // Equal weights split the width evenly. The two 6dp margins make a 12dp gap, matching
            // the row's bottom margin.
            addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { rightMargin = dp(6) })
            addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { leftMargin = dp(6) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) })
    }

    fun primaryButton(value: String, action: () -> Unit): TextView =
        text(value, 15f, Color.WHITE, "sans-serif-medium").apply {
            gravity = Gravity.CENTER
            background = rounded(teal, 14)
            minHeight = dp(48)
            setPadding(dp(12), 0, dp(12), 0)
            setOnClickListener { action() }
        }

    fun secondaryButton(value: String, action: () -> Unit): TextView =
        text(value, 15f, teal, "sans-serif-medium").apply {
            gravity = Gravity.CENTER
            background = rounded(Color.WHITE, 14, Color.rgb(200, 216, 218))
            minHeight = dp(48)
            setPadding(dp(12), 0, dp(12), 0)
            setOnClickListener { action() }
        }

    companion object {
        /**
         * Locale.US fixes comma grouping and a dot decimal, and the equal fraction limits always
         * print exactly two decimals.
         */
        private val grouped = NumberFormat.getNumberInstance(Locale.US).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }

        /** Full money figure with thousands separators, e.g. "KES 124,812.50". */
        fun amount(cents: Long): String {
            // The sign goes before the currency and the magnitude is formatted separately. For
            // example, -150 cents gives -KES 1.50.
            val sign = if (cents < 0) "-KES " else "KES "
            return sign + grouped.format(BigDecimal.valueOf(abs(cents), 2))
        }

        /** Abbreviated money figure for tiles, e.g. "KES 12.4k" / "KES 1.8M". */
        fun compact(cents: Long): String {
            // Scale 2 turns cents into units, so 1240000 becomes 12400.00. The < checks use
            // compareTo, so scale never affects them.
            val value = BigDecimal.valueOf(cents, 2)
            // stripTrailingZeros drops a trailing .0, and toPlainString avoids the exponent form
            // this can leave. For example, 100.0 strips to 1E+2 but prints as 100.
            return when {
                value < BigDecimal(1_000) ->
                    "KES " + value.setScale(0, RoundingMode.HALF_UP).toPlainString()
                // Dividing by 1000 always terminates, so divide needs no MathContext. 12400.00
                // gives 12.4k, and 999999.99 rounds up to 1000k.
                value < BigDecimal(1_000_000) ->
                    "KES " + value.divide(BigDecimal(1_000))
                        .setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "k"
                else ->
                    "KES " + value.divide(BigDecimal(1_000_000))
                        .setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "M"
            }
        }
    }
}
