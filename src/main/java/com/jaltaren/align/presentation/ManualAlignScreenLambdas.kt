package com.jaltaren.align.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels for the manual align screen, each created once and shared because it reads no state.
 */
object `ComposableSingletons$ManualAlignScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Toe & Camber")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Toe only")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Camber only")
    }

    /**
     * Back appears three times as distinct values, so changing one leaves the others untouched.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("SET ZERO LEVEL")
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Text("Re-Zero")
    }

    internal val lambda_10: @Composable RowScope.() -> Unit = {
        Text("Restart")
    }
}
