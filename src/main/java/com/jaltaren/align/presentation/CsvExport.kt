/*
 * Forwards alignment and caster results, plus the view model's current measurements, to
 * CsvExportHelper.exportResults under a fixed vehicle name.
 */
package com.jaltaren.align.presentation

import android.content.Context

import com.jaltaren.align.core.math.AlignmentCalculator

suspend fun exportCsvResults(
    context: Context,
    result: AlignmentCalculator.AlignmentResult?,
    casterResult: AlignmentCalculator.CasterResult?,
    viewModel: AlignmentViewModel
) {
    // Every CSV export gets this same label; no parameter can change it.
    val vehicleName = "Your Vehicle"
    CsvExportHelper.exportResults(context, vehicleName, result, casterResult, viewModel.currentMeasurements)
}
