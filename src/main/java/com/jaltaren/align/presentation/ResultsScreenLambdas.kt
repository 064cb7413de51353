package com.jaltaren.align.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The results screen's labels are constant text, so each RowScope lambda is stored once and
 * reused.
 */
object `ComposableSingletons$ResultsScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("New Readings")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Export PDF Report")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Export CSV")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
