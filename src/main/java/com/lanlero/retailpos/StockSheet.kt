/*
 * Builds a vertical form for changing one product's stock in one of three modes, Receive, Remove
 * or Count, and turns the typed quantity into a signed delta against product.stock. Keyboard
 * typing, the round stepper buttons and the quick pills all write into quantity, and its
 * TextWatcher sends every change through refresh(), which redraws the preview and then fires
 * onChange. The host can read actionLabel() on each change, then call validated() and note() when
 * applying. Mode and reason are shared state that only selectMode and selectReason change, and
 * each change rebuilds the matching row of controls.
 */
package com.lanlero.retailpos

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

// One sheet for receiving, removing, or counting stock. Each mode yields a signed delta against the
// stock on hand; Count takes the shelf number and compares it with the stock on hand.
class StockSheet(context: Context, private val product: Product) : LinearLayout(context) {
    private val ui = DashboardUi(context)
    private val segments = ui.row()
    /**
     * Holds one of "Receive", "Remove" or "Count"; outside code can read it but changes it only
     * through selectMode.
     */
    var mode = "Receive"
        private set
    /**
     * Null means no reason pill is chosen; selectMode clears it because each mode offers a
     * different set of reasons.
     */
    private var reason: String? = null
    /**
     * Called at the end of every refresh(); the call made during init still reaches this default
     * no-op, so a host that assigns it after construction gets no initial call.
     */
    var onChange: () -> Unit = {}
    private val reasons = ui.row()
    private val preview = ui.text("", 15f, ui.ink, "sans-serif-medium")
    val quantity = EditText(context)
    private val note = EditText(context)
    private val quick = ui.row()

    init {
        orientation = VERTICAL
        setPadding(ui.dp(22), ui.dp(6), ui.dp(22), ui.dp(4))
        addView(
            ui.text("${product.sku} · ${product.stock} on hand", 13f, ui.muted)
                .apply { setPadding(0, 0, 0, ui.dp(14)) },
        )

        // Three-way segmented switch on a light rounded track.
        segments.background = ui.rounded(0xFFEEF2F4.toInt(), 12)
        segments.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
        addView(segments, LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(44)))

        quantity.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        quantity.textSize = 30f
        quantity.gravity = Gravity.CENTER
        quantity.hint = "0"
        quantity.setTextColor(ui.ink)
        // The amount is drawn by the text itself against the sheet, between the buttons that set it.
        quantity.background = null
        quantity.maxLines = 1
        quantity.setHorizontallyScrolling(false)
        quantity.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Seven digits covers any realistic stock count.
        quantity.filters = arrayOf(InputFilter.LengthFilter(7))
        quantity.contentDescription = "Quantity"
        val stepper = ui.row().apply { setPadding(0, ui.dp(18), 0, ui.dp(6)) }
        // Round buttons either side of the bare quantity input, each described by what it does.
        stepper.addView(round("−", "Decrease") { setValue(value() - 1) }, LinearLayout.LayoutParams(ui.dp(52), ui.dp(52)))
        stepper.addView(quantity, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        stepper.addView(round("+", "Increase") { setValue(value() + 1) }, LinearLayout.LayoutParams(ui.dp(52), ui.dp(52)))
        addView(stepper)

        // Quick additions for a delivery. Counting uses typed quantities because the target is the
        // real shelf number, not an increment.
        quick.gravity = Gravity.CENTER
        // Each pill adds its amount to the current value, e.g. 3 then "+10" gives 13.
        listOf(1, 5, 10, 25).forEach { n ->
            val pill = ui.pill("+$n", ui.teal, ui.tealSoft).apply {
                textSize = 14f
                setPadding(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(7))
                setOnClickListener { setValue(value() + n) }
            }
            quick.addView(pill, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = ui.dp(4); marginEnd = ui.dp(4) })
        }
        addView(quick)

        preview.gravity = Gravity.CENTER
        preview.setPadding(0, ui.dp(14), 0, ui.dp(16))
        addView(preview)

        addView(ui.overline("Reason · optional"))
        addView(
            HorizontalScrollView(context).also { scroll ->
                scroll.isHorizontalScrollBarEnabled = false
                scroll.addView(reasons)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(8) },
        )

        note.hint = "Note or supplier (optional)"
        note.textSize = 15f
        // One line and never grow.
        note.setSingleLine(true)
        note.filters = arrayOf(InputFilter.LengthFilter(150))
        addView(note, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(6) })

        // Only onTextChanged is used, so every setText call, including those from setValue and
        // selectMode, passes through refresh().
        quantity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = refresh()
            override fun afterTextChanged(s: Editable?) {}
        })
        // Initial draw for the default Receive mode with no reason selected.
        drawSegments()
        drawReasons()
        refresh()
    }

    // A "+" or "−" on a white disc with a thin ring.
    private fun round(symbol: String, description: String, action: () -> Unit) =
        ui.text(symbol, 24f, ui.teal, "sans-serif-medium").apply {
            gravity = Gravity.CENTER
            background = ui.rounded(Color.WHITE, 999, 0xFFC8D8DA.toInt())
            contentDescription = description
            setOnClickListener { action() }
        }

    /**
     * Empty or unparsable text reads as 0; the number-only input type and the seven-character
     * limit keep typed text within Int range.
     */
    private fun value() = quantity.text.toString().toIntOrNull() ?: 0

    /**
     * Clamps to 0..1,000,000, so 1,000,005 becomes 1,000,000; setSelection puts the cursor back at
     * the end after the text is replaced.
     */
    fun setValue(v: Int) {
        quantity.setText(v.coerceIn(0, 1_000_000).toString())
        quantity.setSelection(quantity.text.length)
    }

    fun selectMode(m: String) {
        // Returning early keeps a typed quantity when the already selected segment is tapped
        // again.
        if (mode == m) return
        mode = m
        reason = null
        drawSegments(); drawReasons()
        quick.visibility = if (m == "Count") GONE else VISIBLE
        // Count preloads the current stock so the delta starts at 0, with negative stock shown as
        // 0; the other modes clear the field, which reads as 0.
        if (m == "Count") setValue(product.stock.toInt().coerceAtLeast(0)) else quantity.setText("")
        refresh()
    }

    fun selectReason(r: String?) { reason = r; drawReasons() }
    /**
     * With 12 on hand: Receive 5 gives +5, Remove 5 gives −5, and a Count of 9 gives 9 − 12 = −3.
     */
    fun delta() = when (mode) { "Receive" -> value(); "Remove" -> -value(); else -> value() - product.stock.toInt() }

    fun note(): String {
        // Joins the reason and the trimmed note with " · ", e.g. "Damaged · dropped box"; a blank
        // note is left out.
        val base = listOfNotNull(reason, note.text.toString().trim().ifEmpty { null }).joinToString(" · ")
        // Count falls back to "Stock count" when neither part is present; the other modes return
        // an empty string.
        return base.ifEmpty { if (mode == "Count") "Stock count" else "" }
    }

    /**
     * Throws IllegalArgumentException with a message the user can read. The first check rejects a
     * zero delta in every mode; the second rejects a result below zero, e.g. 3 on hand and Remove
     * 5 gives 3 − 5 = −2.
     */
    fun validated(): Int {
        val d = delta()
        require(d != 0) {
            if (mode == "Count") "The count matches the stock on hand. Nothing to change." else "Enter how many to ${mode.lowercase()}."
        }
        require(product.stock + d >= 0) { "Only ${product.stock} on hand. You can't remove more than that." }
        return d
    }

    /**
     * A count appears only when the delta has the mode's sign, so a delta of −4 in Remove gives
     * "Remove 4"; Count always reads "Save count".
     */
    fun actionLabel(): String {
        val d = delta()
        return when (mode) {
            "Receive" -> if (d > 0) "Add $d" else "Add"
            "Remove" -> if (d < 0) "Remove ${-d}" else "Remove"
            else -> "Save count"
        }
    }

    private fun refresh() {
        val d = delta()
        // after is the stock the change would leave, e.g. 12 on hand and Remove 15 gives −3, which
        // is shown in red below.
        val after = product.stock + d
        preview.text = when {
            mode == "Count" && d == 0 -> "Matches the ${product.stock} on hand"
            d == 0 -> "Enter how many"
            else -> "${product.stock} → $after on hand  (${if (d > 0) "+" else "−"}${kotlin.math.abs(d)})"
        }
        preview.setTextColor(
            when {
                after < 0 -> ui.red
                d == 0 -> ui.muted
                else -> ui.ink
            },
        )
        onChange()
    }

    private fun drawSegments() {
        // All three segments are rebuilt on each mode change rather than restyled, so only the new
        // selection gets the white background and elevation.
        segments.removeAllViews()
        listOf("Receive", "Remove", "Count").forEach { m ->
            val selected = m == mode
            segments.addView(
                ui.text(m, 14f, if (selected) ui.ink else ui.muted, "sans-serif-medium").apply {
                    gravity = Gravity.CENTER
                    if (selected) {
                        // A white lift marks the selected segment.
                        background = ui.rounded(Color.WHITE, 10)
                        elevation = ui.dp(1).toFloat()
                    }
                    setOnClickListener { selectMode(m) }
                },
                LinearLayout.LayoutParams(0, MATCH_PARENT, 1f),
            )
        }
    }

    private fun drawReasons() {
        reasons.removeAllViews()
        // The reason options depend on the mode, which is why selectMode clears reason before
        // calling this.
        val options = when (mode) {
            "Receive" -> listOf("Delivery", "Customer return", "Transfer in")
            "Remove" -> listOf("Damaged", "Expired", "Lost or stolen", "Own use")
            else -> listOf("Stock take", "Correction")
        }
        options.forEach { option ->
            val selected = option == reason
            reasons.addView(
                ui.pill(option, if (selected) Color.WHITE else ui.ink, if (selected) ui.teal else 0xFFEEF2F4.toInt()).apply {
                    textSize = 13.5f
                    setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
                    // selected is captured when the pill is drawn, and each selectReason call
                    // redraws the row, so tapping the chosen pill clears it and tapping another
                    // pill selects that one.
                    setOnClickListener { selectReason(if (selected) null else option) }
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = ui.dp(8) },
            )
        }
    }
}
