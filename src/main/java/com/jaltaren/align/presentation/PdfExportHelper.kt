/*
 * Builds a one-page PDF of wheel alignment results, saves it to the public Downloads folder and
 * opens a share chooser for it. exportResults draws everything onto a single PdfDocument page on
 * the IO dispatcher. The diagram is the vehicle view when an AlignmentResult is present, otherwise
 * the caster panel. It then writes the bytes through MediaStore on Android 10 and later, or
 * through a plain file plus a FileProvider URI on older versions. That URI comes back to the
 * caller's dispatcher, where the share intent and toasts are issued. The drawing helpers keep no
 * state: each builds its own Paint objects and draws in absolute page coordinates.
 */
package com.jaltaren.align.presentation

import android.content.Context
import android.graphics.Color
import com.jaltaren.align.core.math.AlignmentCalculator
import com.jaltaren.align.data.WheelMeasurement
import kotlinx.coroutines.Dispatchers
import kotlin.math.abs

/**
 * PDF Report Export — generates a shareable PDF with vehicle diagram
 * and alignment summary.
 */
object PdfExportHelper {

    /**
     * Rendering and saving run inside withContext(Dispatchers.IO), but startActivity and the
     * toasts run on the caller's dispatcher afterwards, so call this from a main-thread scope.
     * Failures end in a toast rather than being thrown; only cancellation escapes.
     */
    suspend fun exportResults(
        context: Context,
        vehicleName: String,
        result: AlignmentCalculator.AlignmentResult?,
        casterResult: AlignmentCalculator.CasterResult?,
        measurements: List<WheelMeasurement>
    ) {
        try {
            // Holds the saved document's content URI, or null when the MediaStore insert returned
            // null.
            val uri = kotlinx.coroutines.withContext(Dispatchers.IO) {
                val pdf = android.graphics.pdf.PdfDocument()
                // 595 by 842 points is A4 portrait; every coordinate below assumes this size, with
                // y growing downward.
                val pageInfo = android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, 1).create()
                // The page stays open for drawing until finishPage; writeTo may only be called
                // after that.
                val page = pdf.startPage(pageInfo)
                val canvas = page.canvas

                // Styling
                val titlePaint = android.graphics.Paint().apply {
                    color = Color.BLACK
                    textSize = 22f
                    isAntiAlias = true
                    isFakeBoldText = true
                }
                val bodyPaint = android.graphics.Paint().apply {
                    color = Color.DKGRAY
                    textSize = 11f
                    isAntiAlias = true
                }

                // Header
                canvas.drawText("PocketAlign Report", 50f, 50f, titlePaint)
                canvas.drawText("Vehicle: $vehicleName", 50f, 72f, bodyPaint)
                canvas.drawText("Date: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(java.util.Date())}", 50f, 86f, bodyPaint)
                // The mode label depends only on whether casterResult is non-null.
                canvas.drawText("Mode: ${if (casterResult != null) "Caster Sweep" else "Thrust Align"}", 300f, 86f, bodyPaint)

                // Diagram area
                val diagramTitle = android.graphics.Paint().apply {
                    color = Color.BLACK; textSize = 14f; isAntiAlias = true; isFakeBoldText = true
                }
                canvas.drawText("Current Measurements", 210f, 115f, diagramTitle)

                // Draw vehicle diagram on canvas
                if (result != null) {
                    // Diagram centre is at x 297, about half the page width. With cy 350 the car
                    // body spans y 220 to 480, the front toe label sits near 210 and the thrust
                    // label at 520.
                    drawVehicleDiagram(canvas, 297f, 350f, result)
                } else if (casterResult != null) {
                    drawCasterDiagram(canvas, 297f, 350f, casterResult)
                }

                // Table rows
                val rowPaint = android.graphics.Paint().apply {
                    color = Color.BLACK; textSize = 12f; isAntiAlias = true
                }

                // Running text baseline shared by the summary rows; it starts at 580, below the
                // lowest diagram label at 520.
                var y = 580f

                // Summary values
                val sectionPaint = android.graphics.Paint().apply {
                    color = Color.BLACK; textSize = 12f; isAntiAlias = true; isFakeBoldText = true
                }
                canvas.drawText("SUMMARY", 50f, y, sectionPaint)
                y += 22f

                // A NaN frontTotalToe marks toe as absent, and the whole toe block is skipped.
                // Only the front value is tested; rear toe and thrust are printed with it.
                if (result != null) {
                    if (!result.frontTotalToe.isNaN()) {
                        drawTableRow(canvas, 50f, y, "Front Total Toe", "${String.format("%.2f", result.frontTotalToe)}°", rowPaint)
                        drawTableRow(canvas, 50f, y + 18, "Rear Total Toe", "${String.format("%.2f", result.rearTotalToe)}°", rowPaint)
                        drawTableRow(canvas, 50f, y + 36, "Thrust Angle", "${String.format("%.2f", result.thrustAngle)}°", rowPaint)
                        // Three rows at 18 points apart use 36, plus a 26-point gap before the
                        // camber block.
                        y += 62f
                    }
                    // Camber is laid out as a two-by-two grid, left wheels at x 50 and right
                    // wheels at x 300, so y advances 36 in total.
                    if (!result.flCamber.isNaN()) {
                        drawTableRow(canvas, 50f, y, "FL Camber", "${String.format("%.2f", result.flCamber)}°", rowPaint)
                        drawTableRow(canvas, 300f, y, "FR Camber", "${String.format("%.2f", result.frCamber)}°", rowPaint)
                        y += 18
                        drawTableRow(canvas, 50f, y, "RL Camber", "${String.format("%.2f", result.rlCamber)}°", rowPaint)
                        drawTableRow(canvas, 300f, y, "RR Camber", "${String.format("%.2f", result.rrCamber)}°", rowPaint)
                        y += 18
                    }
                }

                // Caster rows start at the current y. Example: with no result they land at 602,
                // 620 and 638. With both toe and camber present, y reaches 700, so the rows land
                // at 700, 718 and 736, still above the footer at 810.
                if (casterResult != null) {
                    drawTableRow(canvas, 50f, y, "Caster Angle", "${String.format("%.2f", casterResult.casterAngle)}°", rowPaint)
                    drawTableRow(canvas, 50f, y + 18, "Steer Asymmetry", "${String.format("%.2f", casterResult.steerAsymmetry)}°", rowPaint)
                    drawTableRow(canvas, 50f, y + 36, "Camber (straight)", "${String.format("%.2f", casterResult.camberStraight)}°", rowPaint)
                }

                // Footer
                val footerPaint = android.graphics.Paint().apply {
                    color = Color.GRAY; textSize = 9f; isAntiAlias = true
                }
                canvas.drawText("Generated by PocketAlign • Open-source Android alignment tool", 130f, 810f, footerPaint)

                // The page must be finished before writeTo, or writing fails.
                pdf.finishPage(page)

                // Save PDF
                try {
                    // On API 29 and later the file goes through MediaStore Downloads, under a
                    // relative path. Older versions write directly into the public Downloads
                    // directory.
                    val savedUri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        val contentValues = android.content.ContentValues().apply {
                            // The millisecond timestamp keeps names from repeated exports
                            // distinct.
                            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "PocketAlign_Report_${System.currentTimeMillis()}.pdf")
                            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Download/PocketAlign_Reports")
                        }
                        // A null insert result skips writing and flows out as a null URI, which
                        // produces the Export failed toast.
                        val newUri = context.contentResolver.insert(
                            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues
                        )
                        newUri?.let { uri ->
                            context.contentResolver.openOutputStream(uri)?.use { out ->
                            pdf.writeTo(out)
                        }
                    }
                        newUri
                    } else {
                        val dir = java.io.File(
                            android.os.Environment.getExternalStoragePublicDirectory(
                                android.os.Environment.DIRECTORY_DOWNLOADS
                            ), "PocketAlign_Reports"
                        )
                        // The result of mkdirs is not checked; if the directory is missing,
                        // FileOutputStream throws and the outer catch reports it.
                        dir.mkdirs()
                        val file = java.io.File(dir, "PocketAlign_Report_${System.currentTimeMillis()}.pdf")
                        java.io.FileOutputStream(file).use { out ->
                            pdf.writeTo(out)
                        }
                        // A raw file path cannot be shared with other apps, so it is wrapped in a
                        // content URI. The authority must match a FileProvider declared under
                        // packageName.provider.
                        androidx.core.content.FileProvider.getUriForFile(
                            context, "${context.packageName}.provider", file
                        )
                    }
                    savedUri
                } finally {
                    // Closing in finally releases the document whether writing succeeded or threw.
                    pdf.close()
                }
            }

            if (uri != null) {
                val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(android.content.Intent.EXTRA_STREAM, uri)
                    // Without this grant, the receiving app could not read the content URI.
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(android.content.Intent.createChooser(shareIntent, "Share PDF"))
                android.widget.Toast.makeText(context, "PDF saved to Downloads!", android.widget.Toast.LENGTH_LONG).show()
            } else {
                android.widget.Toast.makeText(context, "Export failed", android.widget.Toast.LENGTH_SHORT).show()
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, "PDF export failed: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Draws the label at x and the value 140 points to its right, using a bold copy of the paint
     * so the caller's paint is left unchanged. Example: x 300 puts the value at 440.
     */
    private fun drawTableRow(canvas: android.graphics.Canvas, x: Float, y: Float, label: String, value: String, paint: android.graphics.Paint) {
        canvas.drawText("$label:", x, y, paint)
        canvas.drawText(value, x + 140f, y, android.graphics.Paint(paint).apply { isFakeBoldText = true })
    }

    // ========== Vehicle Diagram Drawing ==========

    private fun drawVehicleDiagram(
        canvas: android.graphics.Canvas,
        cx: Float,
        cy: Float,
        result: AlignmentCalculator.AlignmentResult
    ) {
        // Draws a top-down car centred on (cx, cy) with the front at the top. It has a camber card
        // beside each wheel and coloured toe and thrust labels above and below.
        val bodyPaint = android.graphics.Paint().apply {
            color = Color.parseColor("#E0E0E0")
            style = android.graphics.Paint.Style.FILL
            isAntiAlias = true
        }
        val outlinePaint = android.graphics.Paint().apply {
            color = Color.parseColor("#9E9E9E")
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = 2f
            isAntiAlias = true
        }

        // Car body outline
        val bodyW = 120f
        val bodyH = 260f
        // The body rectangle is 120 by 260, centred on the given point.
        val bodyRect = android.graphics.RectF(cx - bodyW / 2, cy - bodyH / 2, cx + bodyW / 2, cy + bodyH / 2)
        canvas.drawRoundRect(bodyRect, 30f, 30f, bodyPaint)
        canvas.drawRoundRect(bodyRect, 30f, 30f, outlinePaint)

        // Windshield
        val windPaint = android.graphics.Paint().apply {
            color = Color.parseColor("#B0BEC5")
            style = android.graphics.Paint.Style.FILL
            isAntiAlias = true
        }
        val windRect = android.graphics.RectF(cx - 40f, cy - 90f, cx + 40f, cy - 50f)
        canvas.drawRoundRect(windRect, 10f, 10f, windPaint)

        // Rear window
        val rearWindRect = android.graphics.RectF(cx - 35f, cy + 60f, cx + 35f, cy + 90f)
        canvas.drawRoundRect(rearWindRect, 10f, 10f, windPaint)

        // Centerline
        val centerPaint = android.graphics.Paint().apply {
            color = Color.parseColor("#42A5F5")
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = 1.5f
            isAntiAlias = true
        }
        // The centerline runs 20 points past each end of the body.
        canvas.drawLine(cx, cy - bodyH / 2 - 20f, cx, cy + bodyH / 2 + 20f, centerPaint)

        // Wheels
        val wheelW = 24f
        val wheelH = 50f
        // 60 + 12 + 4 = 76, so each tire's inner edge sits 4 points outside the body. The axles
        // sit 85 points above and below centre.
        val wheelOffsetX = bodyW / 2 + wheelW / 2 + 4f
        val wheelOffsetY = 85f
        val wheelPaint = android.graphics.Paint().apply {
            color = Color.parseColor("#424242")
            style = android.graphics.Paint.Style.FILL
            isAntiAlias = true
        }

        drawTire(canvas, cx - wheelOffsetX, cy - wheelOffsetY, wheelW, wheelH, wheelPaint)
        drawTire(canvas, cx + wheelOffsetX, cy - wheelOffsetY, wheelW, wheelH, wheelPaint)
        drawTire(canvas, cx - wheelOffsetX, cy + wheelOffsetY, wheelW, wheelH, wheelPaint)
        drawTire(canvas, cx + wheelOffsetX, cy + wheelOffsetY, wheelW, wheelH, wheelPaint)

        // Steering rack lines
        val rackPaint = android.graphics.Paint().apply {
            color = Color.parseColor("#757575")
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = 2f
            isAntiAlias = true
        }
        // Each rack line joins the inner edges of one axle's pair of tires.
        canvas.drawLine(cx - wheelOffsetX + wheelW / 2, cy - wheelOffsetY, cx + wheelOffsetX - wheelW / 2, cy - wheelOffsetY, rackPaint)
        canvas.drawLine(cx - wheelOffsetX + wheelW / 2, cy + wheelOffsetY, cx + wheelOffsetX - wheelW / 2, cy + wheelOffsetY, rackPaint)

        // Camber gauges
        val gX = cx - wheelOffsetX - 95f
        // Cards are 80 wide. Left cards start 95 points left of the tire centre, ending at cx −
        // 91, 3 points clear of the tire's outer edge at cx − 88. Right cards start at cx + 91,
        // and every card top is 30 points above its axle.
        drawWheelGauge(canvas, gX, cy - wheelOffsetY - 30f, "Left Front", result.flCamber, null)
        drawWheelGauge(canvas, cx + wheelOffsetX + 15f, cy - wheelOffsetY - 30f, "Right Front", result.frCamber, null)
        drawWheelGauge(canvas, gX, cy + wheelOffsetY - 30f, "Left Rear", result.rlCamber, null)
        drawWheelGauge(canvas, cx + wheelOffsetX + 15f, cy + wheelOffsetY - 30f, "Right Rear", result.rrCamber, null)

        // Toe values
        val toePaint = android.graphics.Paint().apply { textSize = 11f; isAntiAlias = true; isFakeBoldText = true }

        // Toe is green below 0.3° absolute and red otherwise. Example: −0.25 is green and 0.35 is
        // red. A NaN fails the comparison and shows red.
        toePaint.color = if (abs(result.frontTotalToe) < 0.3f) Color.parseColor("#2E7D32") else Color.parseColor("#C62828")
        canvas.drawText("Front Toe: ${String.format("%.2f", result.frontTotalToe)}°", cx - 40f, cy - wheelOffsetY - 55f, toePaint)

        toePaint.color = if (abs(result.rearTotalToe) < 0.3f) Color.parseColor("#2E7D32") else Color.parseColor("#C62828")
        canvas.drawText("Rear Toe: ${String.format("%.2f", result.rearTotalToe)}°", cx - 38f, cy + wheelOffsetY + 55f, toePaint)

        // Thrust uses a tighter 0.15° threshold than toe.
        toePaint.color = if (abs(result.thrustAngle) < 0.15f) Color.parseColor("#2E7D32") else Color.parseColor("#C62828")
        canvas.drawText("Thrust: ${String.format("%.2f", result.thrustAngle)}°", cx - 30f, cy + bodyH / 2 + 40f, toePaint)
    }

    /**
     * Draws a rounded rectangle w by h centred on (cx, cy).
     */
    private fun drawTire(canvas: android.graphics.Canvas, cx: Float, cy: Float, w: Float, h: Float, paint: android.graphics.Paint) {
        canvas.drawRoundRect(android.graphics.RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), 6f, 6f, paint)
    }

    /**
     * Draws an 80 by 58 card with (x, y) as its top-left corner: label, camber value and a
     * magnitude bar.
     */
    private fun drawWheelGauge(canvas: android.graphics.Canvas, x: Float, y: Float, label: String, camber: Float, toe: Float?) {
        val bgPaint = android.graphics.Paint().apply { color = Color.parseColor("#F5F5F5"); style = android.graphics.Paint.Style.FILL; isAntiAlias = true }
        val borderPaint = android.graphics.Paint().apply { color = Color.parseColor("#BDBDBD"); style = android.graphics.Paint.Style.STROKE; strokeWidth = 1f; isAntiAlias = true }

        canvas.drawRoundRect(android.graphics.RectF(x, y, x + 80f, y + 58f), 4f, 4f, bgPaint)
        canvas.drawRoundRect(android.graphics.RectF(x, y, x + 80f, y + 58f), 4f, 4f, borderPaint)

        val paintSmall = android.graphics.Paint().apply { color = Color.parseColor("#616161"); textSize = 8f; isAntiAlias = true }
        canvas.drawText(label, x + 4f, y + 11f, paintSmall)

        val valPaint = android.graphics.Paint().apply {
            // Camber below 2° absolute is green and anything else is red; the bar below uses the
            // same threshold.
            color = if (abs(camber) < 2f) Color.parseColor("#2E7D32") else Color.parseColor("#C62828")
            textSize = 13f; isAntiAlias = true; isFakeBoldText = true
        }
        canvas.drawText("Camber", x + 4f, y + 26f, paintSmall)
        canvas.drawText("${String.format("%.2f", camber)}°", x + 4f, y + 42f, valPaint)

        val barW = 72f
        val barH = 4f
        val barY = y + 52f
        val barX = x + 4f
        // The bar fill is proportional to absolute camber, with full scale at 5°. Example: −1.5°
        // gives 0.3 × 72 = 21.6 points, and 7° is capped at the full 72.
        val fillW = (abs(camber) / 5f).coerceAtMost(1f) * barW
        val barColor = if (abs(camber) < 2f) Color.parseColor("#4CAF50") else Color.parseColor("#F44336")

        val fillPaint = android.graphics.Paint().apply { color = barColor; style = android.graphics.Paint.Style.FILL; isAntiAlias = true }
        canvas.drawRoundRect(android.graphics.RectF(barX, barY, barX + fillW, barY + barH), 2f, 2f, fillPaint)
        val bgBarPaint = android.graphics.Paint().apply { color = Color.parseColor("#E0E0E0"); style = android.graphics.Paint.Style.FILL }
        // The grey remainder starts where the fill ends, so the two pieces together always span
        // the 72-point bar.
        canvas.drawRoundRect(android.graphics.RectF(barX + fillW, barY, barX + barW, barY + barH), 2f, 2f, bgBarPaint)
    }

    // ========== Caster Diagram ==========

    private fun drawCasterDiagram(
        canvas: android.graphics.Canvas,
        cx: Float,
        cy: Float,
        caster: AlignmentCalculator.CasterResult
    ) {
        // Stacks three label and value pairs below a title around cx. The fixed x offsets roughly
        // centre each text on the page.
        val titlePaint = android.graphics.Paint().apply { color = Color.BLACK; textSize = 14f; isAntiAlias = true; isFakeBoldText = true }
        canvas.drawText("Caster Sweep Results", cx - 60f, cy - 80f, titlePaint)

        val labelPaint = android.graphics.Paint().apply { color = Color.DKGRAY; textSize = 12f; isAntiAlias = true }
        val valuePaint = android.graphics.Paint().apply { color = Color.parseColor("#1565C0"); textSize = 18f; isAntiAlias = true; isFakeBoldText = true }

        canvas.drawText("Caster Angle", cx - 40f, cy - 30f, labelPaint)
        canvas.drawText("${String.format("%.2f", caster.casterAngle)}°", cx - 30f, cy, valuePaint)

        canvas.drawText("Steer Asymmetry", cx - 50f, cy + 40f, labelPaint)
        canvas.drawText("${String.format("%.2f", caster.steerAsymmetry)}°", cx - 30f, cy + 68f, valuePaint)

        canvas.drawText("Camber (straight ahead)", cx - 65f, cy + 110f, labelPaint)
        canvas.drawText("${String.format("%.2f", caster.camberStraight)}°", cx - 30f, cy + 138f, valuePaint)
    }
}
