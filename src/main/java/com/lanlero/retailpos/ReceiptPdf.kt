/*
 * Renders a sale, given as a JSONObject, into a one-page PDF receipt for an 80mm roll and hands it
 * on for sharing or printing. One layout routine walks every row and reports each one through a
 * callback. height runs it with a callback that draws nothing, to size the page, and draw runs it
 * again to paint a canvas. write combines the two into a PdfDocument saved under the cache
 * directory. share and print both call write first, then either expose the file through a
 * FileProvider URI or stream its bytes to the print framework.
 */
package com.lanlero.retailpos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.core.content.FileProvider
import java.io.File
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Phone-side PDF receipt, hand-drawn so a receipt can be shared or saved and
 * opens in any viewer. Pure android.graphics PdfDocument - no third-party
 * library.
 *
 * Page metrics are computed analytically (mirroring the draw pass), so a
 * receipt of any length fits on exactly one roll-height page.
 */
object ReceiptPdf {

    // Roll geometry in PDF points (1pt = 1/72in = 0.353mm).
    const val PAGE_WIDTH = 226            // 80mm thermal roll
    /**
     * Usable text width: 226 - 2 × 14 = 198, so right-aligned text ends at x = 212, where the
     * rules also end.
     */
    private const val TEXT_W = 198f
    private const val LEFT = 14f          // 5mm margin
    /**
     * Extra gap added after each centered or paired row, on top of the row's text size.
     */
    private const val LINE_HEIGHT = 3f   // pt between rows

    /**
     * Returns a new Paint on every call, so callers can change textAlign without affecting other
     * rows.
     */
    private fun paint(size: Float, bold: Boolean = false, gray: Boolean = false) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            color = if (gray) Color.rgb(98, 112, 128) else Color.rgb(20, 34, 51)
            typeface = Typeface.create(Typeface.SANS_SERIF,
                if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

    /** Word-wraps to [max] points. */
    internal fun wrap(text: String, p: Paint, max: Float): List<String> {
        val out = mutableListOf<String>()
        var line = ""
        for (word in text.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val next = if (line.isEmpty()) word else "$line $word"
            if (p.measureText(next) <= max || line.isEmpty()) line = next
            else { out.add(line); line = word }
        }
        if (line.isNotEmpty()) out.add(line)
        return out.ifEmpty { listOf("") }
    }

    /**
     * Parses an ISO-8601 instant and shows it in the device's zone. Any value that fails to parse
     * is printed exactly as stored.
     */
    private fun shown(createdAt: String) = runCatching {
        DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")
            .withZone(java.time.ZoneId.systemDefault())
            .format(java.time.Instant.parse(createdAt))
    }.getOrDefault(createdAt)

    /**
     * Walks the layout and emits every text/rule element through [draw]; both
     * measuring and drawing run this, so the page length and the drawn rows
     * can never diverge. Returns the y of the bottom margin.
     */
    private fun layout(
        shop: String,
        sale: JSONObject,
        draw: (text: String, x: Float, y: Float, paint: Paint, rule: Boolean) -> Unit,
    ): Float {
        // y is the running baseline. Each helper adds the row's text size before drawing, so text
        // sits below the previous row.
        var y = 14f                        // 5mm top margin

        fun center(text: String, p: Paint) {
            y += p.textSize
            // Changes the caller's paint in place. This is harmless because every call site passes
            // a new paint.
            draw(text, PAGE_WIDTH / 2f, y, p.apply { textAlign = Paint.Align.CENTER }, false)
            y += LINE_HEIGHT
        }

        fun pair(left: String, right: String, p: Paint) {
            y += p.textSize
            // pair copies the paint for each side, since the two sides need different alignments.
            draw(left, LEFT, y, Paint(p).apply { textAlign = Paint.Align.LEFT }, false)
            draw(right, LEFT + TEXT_W, y,
                Paint(p).apply { textAlign = Paint.Align.RIGHT }, false)
            y += LINE_HEIGHT
        }

        // The paint passed here is ignored by draw, which strokes rules with its own gray line
        // paint. Each rule adds 5pt above and 5pt below.
        fun rule() { y += 5f; draw("", LEFT, y, paint(1f), true); y += 5f }

        // Title + order meta.
        for (line in wrap(shop, paint(13f, true), TEXT_W))
            center(line, paint(13f, true))
        if (sale.optBoolean("voided")) center("VOIDED", paint(11f, true))
        center("Receipt ${sale.getString("receipt")}", paint(8f, gray = true))
        center(shown(sale.getString("createdAt")), paint(8f, gray = true))
        sale.optString("cashier").takeIf { it.isNotEmpty() }?.let { center("Served by $it", paint(8f, gray = true)) }
        rule()

        // Each line draws its wrapped name in bold, then a gray "qty × price" row with the line
        // total. For example, qty 3 at price 250 shows Receipts.money(750) on the right.
        for (item in sale.getJSONArray("lines").objects()) {
            val qty = item.getLong("qty"); val price = item.getLong("price")
            for (line in wrap(item.getString("name"), paint(9f, true), TEXT_W)) {
                y += 9f
                draw(line, LEFT, y, paint(9f, true), false)
                y += 2f
            }
            pair("${qty} × ${Receipts.money(price)}", Receipts.money(qty * price), paint(8.5f, gray = true))
            y += 3f
        }
        rule()
        pair("Subtotal", Receipts.money(sale.getLong("subtotal")), paint(9f))
        pair("Tax", Receipts.money(sale.getLong("tax")), paint(9f))
        // A missing discount reads as 0 through optLong, so the row appears only for a positive
        // value.
        if (sale.optLong("discount") > 0) pair("Discount", "-" + Receipts.money(sale.getLong("discount")), paint(9f))
        y += 2f
        pair("TOTAL", Receipts.money(sale.getLong("total")), paint(12f, true))
        y += 2f
        // For invoiced sales the balance is total minus tendered. For example, a total of 5000
        // with 2000 tendered gives a balance of 3000.
        if (sale.optBoolean("invoiced")) {
            pair("Paid today", Receipts.money(sale.getLong("tendered")), paint(9f))
            pair("Balance on account",
                Receipts.money(sale.getLong("total") - sale.getLong("tendered")), paint(9f))
        } else {
            // The label is lowercased, so the row reads "Paid by cash" or "Paid by card". A
            // missing or unknown payment value shows "other".
            val method = when (sale.optString("payment")) {
                "CASH" -> "Cash"; "CARD" -> "Card"; else -> "Other"
            }.lowercase()
            pair("Paid by $method", Receipts.money(sale.getLong("tendered")), paint(9f))
            if (sale.optLong("change") > 0) pair("Change", Receipts.money(sale.getLong("change")), paint(9f))
        }
        rule()
        center("Thank you for shopping with us.", paint(8.5f, gray = true))
        // This returned y becomes the page height. The 14pt margin here matches the top margin.
        return y + 14f                     // 5mm bottom margin
    }

    /** Page height in whole points for the whole receipt. */
    fun height(shop: String, sale: JSONObject): Int =
        layout(shop, sale) { _, _, _, _, _ -> }.toInt() + 1

    /**
     * Draws rules from x = 14 to x = 212, the same span used by the right-aligned amounts.
     */
    fun draw(canvas: Canvas, shop: String, sale: JSONObject) {
        val line = Paint().apply { color = Color.rgb(214, 222, 228); strokeWidth = .7f }
        layout(shop, sale) { text, x, y, p, rule ->
            if (rule) canvas.drawLine(LEFT, y, PAGE_WIDTH - LEFT, y, line)
            else canvas.drawText(text, x, y, p)
        }
    }

    /** Renders the receipt to a single-page PDF in the cache's receipts folder. */
    fun write(context: Context, shop: String, sale: JSONObject): File {
        val doc = PdfDocument()
        // The page height comes from a measuring pass before anything is drawn, because a
        // PdfDocument page's size is fixed when the page starts.
        val page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, height(shop, sale), 1).create())
        draw(page.canvas, shop, sale)
        doc.finishPage(page)
        // mkdirs runs before listFiles, so the cleanup always lists an existing folder.
        val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
        // Drop cached receipts older than a day.
        dir.listFiles()?.filter {
            System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L
        }?.forEach { it.delete() }
        // Characters other than ASCII letters, digits and hyphens are removed from the receipt
        // number. For example, "A/12 3" becomes Receipt-A123.pdf.
        val file = File(dir, "Receipt-${sale.getString("receipt").replace(Regex("[^A-Za-z0-9-]"), "")}.pdf")
        // The document is closed even if writing the file throws.
        try { file.outputStream().use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    fun share(context: Context, shop: String, sale: JSONObject) {
        val file = write(context, shop, sale)
        // getUriForFile throws if no FileProvider with this authority covers the cache receipts
        // folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.receipts", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "$shop receipt ${sale.getString("receipt")}")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The read-grant flag is set on the chooser as well as on the inner intent, so the app the
        // user picks can open the URI.
        context.startActivity(Intent.createChooser(intent, "Share or save PDF receipt")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /**
     * Paper size for [heightPoints]: the receipt's own length on the 80mm
     * width (3150 = 80mm in 1/1000-inch units), at least one inch tall.
     */
    internal fun mediaSize(heightPoints: Int): PrintAttributes.MediaSize =
        PrintAttributes.MediaSize(
            "retailpos_receipt", "Receipt roll 80 mm",
            3150, (heightPoints * 1000 / 72).coerceAtLeast(1000))

    /**
     * Sends the receipt PDF to the Android print manager. The page size
     * matches the drawn receipt height.
     */
    fun print(activity: Activity, shop: String, sale: JSONObject) {
        // The PDF is written before the print job starts. The adapter only copies this finished
        // file and never renders anything itself.
        val file = write(activity, shop, sale)
        val name = file.nameWithoutExtension
        val adapter = object : android.print.PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?, attrs: PrintAttributes,
                cancel: android.os.CancellationSignal,
                callback: LayoutResultCallback, extras: android.os.Bundle?,
            ) {
                // Always reports exactly one page. The layout is marked as changed only when the
                // new attributes differ from the previous ones.
                if (cancel.isCanceled) return callback.onLayoutCancelled()
                callback.onLayoutFinished(
                    android.print.PrintDocumentInfo.Builder("$name.pdf")
                        .setContentType(android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1).build(),
                    old != attrs)
            }

            override fun onWrite(
                pages: Array<out android.print.PageRange>,
                destination: ParcelFileDescriptor,
                cancel: android.os.CancellationSignal,
                callback: WriteResultCallback,
            ) {
                // The whole file is copied no matter which page ranges are requested. Cancellation
                // is checked only after the copy, and any exception is reported through
                // onWriteFailed.
                try {
                    file.inputStream().use { input ->
                        java.io.FileOutputStream(destination.fileDescriptor)
                            .use { output -> input.copyTo(output) }
                    }
                    when {
                        cancel.isCanceled -> callback.onWriteCancelled()
                        else -> callback.onWriteFinished(arrayOf(android.print.PageRange.ALL_PAGES))
                    }
                } catch (e: Exception) {
                    callback.onWriteFailed(e.message)
                }
            }
        }
        // height runs the layout again with the same inputs, so the media size matches the page
        // written above.
        val attrs = PrintAttributes.Builder()
            .setMediaSize(mediaSize(height(shop, sale)))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .build()
        (activity.getSystemService(Context.PRINT_SERVICE) as PrintManager)
            .print("$shop $name", adapter, attrs)
    }
}
