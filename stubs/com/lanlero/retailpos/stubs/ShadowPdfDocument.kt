// ShadowPdfDocument: a plain stand-in for the platform's PdfDocument under Robolectric, which has
// no native PDF writer (a new PdfDocument stays closed there). Each page gets a real Canvas over a
// Bitmap of the page's size; the drawing is discarded. writeTo writes a small valid PDF with one
// empty page per finished page, at that page's width and height.
package com.lanlero.retailpos.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<PdfDocument.PageInfo>()
    private var current: PdfDocument.Page? = null
    private var closed = false

    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        // Page's only constructor is private: Page(Canvas, PageInfo).
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
        current = page
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page?) {
        check(!closed) { "document is closed!" }
        requireNotNull(page) { "page cannot be null" }
        check(page === current) { "invalid page" }
        pages += page.info
        current = null
        ReflectionHelpers.setField(page, "mCanvas", null) // as Page.finish(): the canvas is gone
    }

    @Implementation
    protected fun writeTo(out: OutputStream?) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        requireNotNull(out) { "out cannot be null!" }
        out.write(pdf())
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.toList()

    @Implementation
    protected fun close() {
        closed = true
        current = null
    }

    /** %PDF-1.4: catalog (1), page tree (2), one empty page per finished page (3...), xref, trailer. */
    private fun pdf(): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = out.write(text.toByteArray(Charsets.US_ASCII))
        fun obj(body: String) {
            offsets += out.size()
            write("${offsets.size} 0 obj\n$body\nendobj\n")
        }
        write("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pages.size} >>")
        pages.forEach {
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] /Resources << >> >>")
        }
        val xref = out.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write(String.format("%010d 00000 n \n", it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }
}
