/*
 * Stand-in for the host's PDF renderer, android.graphics.pdf.PdfDocument, which Robolectric does
 * not provide (its startPage throws "document is closed!"). Not the real renderer: each page gives
 * the app a real Canvas on a white Bitmap of the page's size, and writeTo writes every finished
 * page as a PNG image to the stream. Registered for the tests and the start in
 * src/test/resources/robolectric.properties.
 */
package com.jaltaren.align.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /** The pages started so far, each with the canvas the app drew on. */
    val pages = mutableListOf<Pair<Bitmap, Canvas>>()
    private var closed = false

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        pages += bitmap to canvas
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        pages.forEach { (bitmap, _) -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    @Implementation
    fun close() {
        closed = true
        last = this
    }

    companion object {
        /** The document the app closed last, so a test can look at what was drawn. */
        var last: ShadowPdfDocument? = null
    }
}
