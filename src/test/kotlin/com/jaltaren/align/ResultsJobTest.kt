/*
 * Takes a finished caster sweep to Results and checks what leaves the app: one saved session row,
 * a PDF page and a CSV file written to Downloads and shared through a chooser, and the failure
 * toasts when no row can be created. Exports are caught on Robolectric's shadow content resolver:
 * nextDownload() binds a buffer to the Downloads row URI, export() clicks and waits for a new
 * toast, and shared() checks the chooser intent and the inserted row. Saved sessions are read by
 * opening the Room file directly with SQLite, read-only.
 */
package com.jaltaren.align

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jaltaren.align.stubs.ShadowPdfDocument
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 7, 8 and 9: Results after a caster sweep, the saved session, the PDF report and the CSV. */
@RunWith(AndroidJUnit4::class)
class ResultsJobTest : AppTestBase() {
    /**
     * The shadow resolver records inserts and serves registered output streams, which is how the
     * exported bytes are captured.
     */
    private val resolver get() = shadowOf(context.contentResolver)

    /** What the app writes to the first MediaStore row it inserts lands in the returned buffer. */
    private fun nextDownload() = ByteArrayOutputStream().also {
        // Registered before the click, so the stream is in place when the app writes to the row it
        // inserted.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), it)
    }

    /** Clicks [button] and waits for the toast its export shows. */
    private fun export(button: String): String {
        // Counting toasts before the click tells this export's toast apart from any earlier one.
        val count = ShadowToast.shownToastCount()
        click(button)
        eventually { ShadowToast.shownToastCount() > count }
        return ShadowToast.getTextOfLatestToast()
    }

    /** The share chooser's ACTION_SEND, checked for [mime] and the row it streams. */
    private fun shared(mime: String): Intent {
        // The export is expected to start a chooser wrapping the ACTION_SEND.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(mime, send.type)
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), send.getParcelableExtra(Intent.EXTRA_STREAM))
        // Read permission has to be granted, or the receiving app could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The last insert is this export's row; its relative path and MIME type set where the file
        // lands and what type it is.
        val row = resolver.insertStatements.last().contentValues
        assertEquals("Download/PocketAlign_Reports", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(mime, row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        return send
    }

    @Test
    fun resultIsSavedOnceAndRestartReturnsToTheSweep() {
        sweep()
        assertTrue(shows("Caster Angle") && shows("Steer Asymmetry"))
        // Polls until the sessions table has a row; runCatching covers the window before Room has
        // created the table.
        eventually { runCatching { sessions().isNotEmpty() }.getOrDefault(false) }
        // A further pause and settle give any second save time to land, so a count of one shows
        // the result is saved once.
        Thread.sleep(300)
        settle()
        val rows = sessions()
        assertEquals(1, rows.size)
        val (mode, raw, result) = rows.single()
        assertEquals("Caster", mode)
        // Three readings, straight and the two steers, each tagged with position FL.
        assertEquals(3, Regex("\"position\":\"FL\"").findAll(raw).count())
        assertTrue(result.contains("\"casterAngle\""))
        click("Restart")
        assertTrue(shows("Caster Sweep + Ackermann") && shows("Set Level Baseline"))
    }

    private fun sessions(): List<Triple<String, String, String>> {
        val path = context.getDatabasePath("jaltaren_align.db")
        // Before the first save the file may not exist; returning empty keeps openDatabase from
        // failing on a missing file.
        if (!path.exists()) return emptyList()
        SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT mode, rawMeasurements, resultJson FROM sessions", null).use { c ->
                return generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1), c.getString(2)) else null }.toList()
            }
        }
    }

    @Test
    fun sendToGarageWritesThePdfReportAndShares() {
        sweep()
        val out = nextDownload()
        assertEquals("PDF saved to Downloads!", export("Send to Garage"))
        shared("application/pdf")
        // The page image was written, and the page carries the summary rows of the result.
        val png = out.toByteArray()
        // Checks the PNG signature's second and third bytes, 'P' and 'N'.
        assertTrue(png.size > 8 && png[1] == 'P'.code.toByte() && png[2] == 'N'.code.toByte())
        // The second element of the single page is wrapped with shadowOf to reach its drawn-text
        // history.
        val canvas = shadowOf(ShadowPdfDocument.last!!.pages.single().second)
        val texts = (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).text }
        val caster = viewModel.uiState.value.casterResult!!
        assertTrue(texts.containsAll(listOf("SUMMARY", "Caster Angle:", "Steer Asymmetry:", "Camber (straight):")))
        // The value is formatted with two decimals in the default locale, the form the report is
        // expected to draw.
        assertTrue(texts.contains("${String.format("%.2f", caster.casterAngle)}°"))
    }

    @Test
    fun shareResultsWritesTheCsvWithDotDecimalsUnderACommaLocale() {
        val locale = Locale.getDefault()
        try {
            // The German locale uses a decimal comma, so default-locale number formatting would
            // put extra commas into CSV fields.
            Locale.setDefault(Locale.GERMANY)
            sweep()
            val out = nextDownload()
            assertEquals("CSV saved to Downloads!", export("Share Results"))
            shared("text/csv")
            val csv = out.toString(Charsets.UTF_8).lines()
            val caster = viewModel.uiState.value.casterResult!!
            assertTrue(csv.contains("Mode,Caster Sweep"))
            // Expected with Locale.US and three decimals: the CSV must use a dot whatever the
            // default locale.
            assertTrue(csv.contains("Caster Angle,${"%.3f".format(Locale.US, caster.casterAngle)},deg"))
            // Exactly three FL reading rows, numbered 1 to 3 in order.
            assertEquals(listOf("1,FL,", "2,FL,", "3,FL,"), csv.filter { it.matches(Regex("\\d,FL,.*")) }.map { it.take(5) })
            csv.filter { it.startsWith("Caster") || it.matches(Regex("\\d,FL,.*")) }.forEach { assertTrue(it, ',' !in it.split(",").last()) }
            // Steer Asymmetry splits into exactly three fields (name, value, unit), so its value
            // holds no stray comma.
            assertEquals(3, csv.single { it.startsWith("Steer Asymmetry") }.split(",").size)
        } finally {
            Locale.setDefault(locale)
        }
    }

    /**
     * Registered under the MediaStore authority so that every export's insert gets no row back.
     */
    class NoRowProvider : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun exportsFailWhenTheResolverGivesNoRow() {
        sweep()
        // Set up after the sweep, so only the exports reach this provider.
        Robolectric.setupContentProvider(NoRowProvider::class.java, MediaStore.AUTHORITY)
        assertEquals("CSV export failed", export("Share Results"))
        assertEquals("Export failed", export("Send to Garage"))
        // A failed export must not open the share chooser.
        assertEquals(null, shadowOf(compose.activity).nextStartedActivity)
    }
}
