/*
 * Writes an alignment session to a CSV report in the shared Downloads folder and then opens a
 * share chooser for it. exportResults stamps the date, then switches to the IO dispatcher. There,
 * buildCsvContent produces the text, which is written through MediaStore on Android 10 and later,
 * or otherwise as a plain file exposed by FileProvider. The resulting content Uri goes into an
 * ACTION_SEND intent, and a toast reports the outcome. Every exception except coroutine
 * cancellation ends in a failure toast instead of propagating.
 */
package com.jaltaren.align.presentation

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.jaltaren.align.core.math.AlignmentCalculator
import com.jaltaren.align.data.WheelMeasurement
import java.io.File
import java.io.FileWriter
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CsvExportHelper {

    /**
     * The toast and chooser calls run after withContext returns, so they execute on the caller's
     * dispatcher rather than on IO.
     */
    suspend fun exportResults(
        context: Context,
        vehicleName: String,
        result: AlignmentCalculator.AlignmentResult?,
        casterResult: AlignmentCalculator.CasterResult?,
        measurements: List<WheelMeasurement>
    ) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val dateStr = sdf.format(Date())
            // The millisecond timestamp gives each export a distinct name, while dateStr is only
            // written into the file header.
            val fileName = "PocketAlign_Export_${System.currentTimeMillis()}.csv"

            val fileUri = withContext(Dispatchers.IO) {
                val csv = buildCsvContent(vehicleName, dateStr, result, casterResult, measurements)

                // From API 29, MediaStore places the file under Download/PocketAlign_Reports
                // through RELATIVE_PATH, so no direct path to shared storage is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/PocketAlign_Reports")
                    }
                    val itemUri = context.contentResolver.insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
                    )
                    // When insert returns null, the whole IO block yields null and the else branch
                    // below shows the failure toast.
                    itemUri?.let { uri ->
                        context.contentResolver.openOutputStream(uri)?.use { os ->
                            OutputStreamWriter(os).use { it.write(csv) }
                        }
                        uri
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val dir = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "PocketAlign_Reports"
                    )
                    // The mkdirs result is ignored because it is also false when the folder
                    // already exists, and a real failure surfaces as an exception from FileWriter.
                    dir.mkdirs()
                    val file = File(dir, fileName)
                    FileWriter(file).use { it.write(csv) }
                    // The authority must match a FileProvider declared in the manifest, otherwise
                    // getUriForFile throws IllegalArgumentException and the generic catch reports
                    // it.
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.provider",
                        file
                    )
                }
            }

            if (fileUri != null) {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    // Granting read permission lets whichever app is chosen open the content Uri
                    // without needing any storage permission of its own.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(
                    Intent.createChooser(shareIntent, "Share CSV")
                )
                Toast.makeText(context, "CSV saved to Downloads!", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "CSV export failed", Toast.LENGTH_SHORT).show()
            }

        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the coroutine stop normally instead of the generic
            // catch turning it into a failure toast.
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, "CSV export failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each non-null result adds its own table, each with its own header row, so passing both
     * results gives two Metric tables. In that case the Mode line still reads Caster Sweep,
     * because only casterResult decides it.
     */
    private fun buildCsvContent(
        vehicleName: String,
        dateStr: String,
        result: AlignmentCalculator.AlignmentResult?,
        casterResult: AlignmentCalculator.CasterResult?,
        measurements: List<WheelMeasurement>
    ): String = buildString {
        appendLine("PocketAlign CSV Export")
        appendLine("Vehicle,$vehicleName")
        appendLine("Date,$dateStr")
        appendLine("Mode,${if (casterResult != null) "Caster Sweep" else "Thrust Align"}")
        appendLine()

        // Numbers use Locale.US so a comma decimal separator cannot split CSV columns
        if (result != null) {
            appendLine("Metric,Value,Unit")
            appendLine("Front Total Toe,${"%.3f".format(Locale.US, result.frontTotalToe)},deg")
            appendLine("Rear Total Toe,${"%.3f".format(Locale.US, result.rearTotalToe)},deg")
            appendLine("Thrust Angle,${"%.3f".format(Locale.US, result.thrustAngle)},deg")
            appendLine("FL Camber,${"%.3f".format(Locale.US, result.flCamber)},deg")
            appendLine("FR Camber,${"%.3f".format(Locale.US, result.frCamber)},deg")
            appendLine("RL Camber,${"%.3f".format(Locale.US, result.rlCamber)},deg")
            appendLine("RR Camber,${"%.3f".format(Locale.US, result.rrCamber)},deg")
        }

        if (casterResult != null) {
            appendLine("Metric,Value,Unit")
            appendLine("Caster Angle,${"%.3f".format(Locale.US, casterResult.casterAngle)},deg")
            appendLine("Steer Asymmetry,${"%.3f".format(Locale.US, casterResult.steerAsymmetry)},deg")
            appendLine("FL Camber Straight,${"%.3f".format(Locale.US, casterResult.camberStraight)},deg")
        }

        appendLine()
        appendLine("Raw Measurements")
        appendLine("Order,Position,Quaternion W,Quaternion X,Quaternion Y,Quaternion Z,Timestamp,SigmaDeg,Samples")
        // Order is the 1-based list index, so the third measurement gets 3. The quaternion
        // components and timestamp use Kotlin's default toString, while sigmaDeg is rounded to
        // three decimals, for example 0.12345 becomes 0.123.
        measurements.forEachIndexed { i, m ->
            appendLine("${i + 1},${m.position.name},${m.quaternion.w},${m.quaternion.x},${m.quaternion.y},${m.quaternion.z},${m.timestamp},${"%.3f".format(Locale.US, m.sigmaDeg)},${m.sampleCount}")
        }
    }
}
