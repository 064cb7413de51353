/*
 * Single activity that, once Hilt injection is in place, renders the Compose UI: the app theme
 * wraps a Material 3 surface hosting AppNavigation.
 */
package com.jaltaren.align

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.jaltaren.align.presentation.AppNavigation
import com.jaltaren.align.ui.theme.JaltaRenAlignTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setContent, because the Hilt-generated base performs field injection
        // inside super.onCreate.
        super.onCreate(savedInstanceState)
        setContent {
            JaltaRenAlignTheme {
                androidx.compose.material3.Surface {
                    AppNavigation()
                }
            }
        }
    }
}
