/*
 * Hands alignment and caster results, plus the view model's current measurements, to
 * PdfExportHelper.exportResults with a fixed vehicle name.
 */
package com.jaltaren.align.presentation

import android.content.Context

import com.jaltaren.align.core.math.AlignmentCalculator

// Export wrappers (module-level functions)
suspend fun exportPdfResults(
    context: Context,
    result: AlignmentCalculator.AlignmentResult?,
    casterResult: AlignmentCalculator.CasterResult?,
    viewModel: AlignmentViewModel
) {
    // Either result may be null and is passed on unchanged, because no check is made here.
    val vehicleName = "Your Vehicle"
    PdfExportHelper.exportResults(context, vehicleName, result, casterResult, viewModel.currentMeasurements)
}
