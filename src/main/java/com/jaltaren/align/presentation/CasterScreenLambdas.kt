package com.jaltaren.align.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels for the caster screen. Each is held as one RowScope lambda, so recomposition
 * passes the same instance each time.
 */
object `ComposableSingletons$CasterScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("SET ZERO LEVEL")
    }

    /**
     * This Back and the one below are separate values, so editing one label leaves the other
     * unchanged.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("READY — auto-capture")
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
