package com.jaltaren.align.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels for the thrust align screen, held as shared RowScope lambdas.
 */
object `ComposableSingletons$ThrustAlignScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("SET ZERO LEVEL")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * This text differs from the caster screen's ready label only by the trailing word, so each
     * must be edited separately.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("READY — auto-capture wheel")
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("Re-Zero")
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text("Restart")
    }
}
