package com.jaltaren.align.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is fixed text and captures no state, so each RowScope lambda is built once and reused
 * on every recomposition.
 */
object `ComposableSingletons$CalibrationScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("CAPTURE CALIBRATION")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Clear Calibration")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
