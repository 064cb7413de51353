package com.jaltaren.align.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Home screen button labels. None captures state, so one shared instance of each serves every
 * recomposition.
 */
object `ComposableSingletons$HomeScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Toe Camber Align (with holder)")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Manual Toe Camber Align (no holder)")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Caster Sweep + Ackermann")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("Calibrate Level Mount")
    }

    /**
     * Only the label is defined here. What pressing this button clears depends on the onClick it
     * is paired with.
     */
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Clear All Calibration")
    }
}
