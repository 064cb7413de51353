/*
 * Shows a level-calibration screen driven entirely by the view model's `uiState`: it draws a
 * bubble-level dot offset by `tiltX` and `tiltY`, shows a status line and any capture error, and
 * offers capture, clear and back actions. Capture is enabled only while the reading is stable.
 * Once `calibrationSaved` is true, the capture button is replaced by a Done button that pops the
 * navigation back stack. Each new state emitted by the view model recomposes the screen.
 */
package com.jaltaren.align.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

private val ReadyColor = Color(0xFF66BB6A)
private val WarningColor = Color(0xFFFFB74D)
private val DangerColor = Color(0xFFEF5350)
private val LabelDim = Color(0xFF9E9E9E)

/**
 * Level calibration. The user places the phone (in its adapter, if they use
 * one) screen-up on a surface they trust is level and holds it still; once the
 * reading is stable the current tilt can be captured via [AlignmentViewModel].
 */
@Composable
fun CalibrationScreen(
    navController: NavController,
    viewModel: AlignmentViewModel,
) {
    // Collection follows the lifecycle, so updates stop while the screen is below the started
    // state and resume afterwards.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Level Calibration", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(8.dp))

        Text(
            "Place the phone (in its adapter, if you use one) on a surface you trust is " +
                "level, screen up, and hold still. This measures and cancels your " +
                "phone/adapter's built-in tilt.",
            style = MaterialTheme.typography.bodyMedium,
            color = LabelDim,
        )
        Spacer(modifier = Modifier.height(16.dp))

        Canvas(
            modifier = Modifier
                .size(160.dp)
                .align(Alignment.CenterHorizontally)
        ) {
            drawCircle(
                color = Color(0xFF333333),
                radius = size.minDimension / 2,
            )
            // The dot is green only when both axes are under 0.4 in magnitude. For example, tiltX
            // 0.3 with tiltY -0.5 gives red.
            val dotColor = if (kotlin.math.abs(uiState.tiltX) < 0.4f &&
                kotlin.math.abs(uiState.tiltY) < 0.4f
            ) Color.Green else Color.Red

            // One unit of tilt moves the dot a third of the disc radius. On a canvas whose smaller
            // side is 480 px, the radius is 240 and the range is 80, so a tilt of 1.5 sits 120 px
            // from centre and a tilt of 3 reaches the rim.
            val range = size.minDimension / 2 / 3f
            // The dot radius is given in pixels, not dp, so its on-screen size varies with display
            // density.
            drawCircle(
                color = dotColor,
                radius = 18f,
                center = Offset(
                    x = center.x + uiState.tiltX * range,
                    y = center.y + uiState.tiltY * range,
                ),
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // `calibrationSaved` is checked first, so after a capture the saved message stays even if
        // the phone later moves and `isStable` turns false.
        val statusLabel = when {
            uiState.calibrationSaved -> "✓ Calibration saved" to ReadyColor
            uiState.isStable -> "Steady — ready to capture" to ReadyColor
            else -> "Hold still…" to WarningColor
        }
        Text(
            statusLabel.first,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
            color = statusLabel.second,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )

        // The error line appears only when `captureError` is non-null, and is shown beneath
        // whichever status line was chosen.
        uiState.captureError?.let { error ->
            Text(
                error,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
                color = DangerColor,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // After a save, Done takes the capture button's place, so no second capture can be
        // triggered from this state.
        if (uiState.calibrationSaved) {
            Button(
                onClick = { navController.popBackStack() },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Done")
            }
        } else {
            // Tying `enabled` to `isStable` keeps capture unavailable while the status reads "Hold
            // still…".
            Button(
                onClick = { viewModel.captureLevelCalibration() },
                modifier = Modifier.fillMaxWidth(),
                enabled = uiState.isStable,
            ) {
                Text("Capture Level 0°")
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // The clear button is shown whether or not a calibration has been saved.
        OutlinedButton(
            onClick = { viewModel.clearCalibration() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = DangerColor,
            ),
        ) {
            Text("Clear Calibration")
        }

        Spacer(modifier = Modifier.height(8.dp))
        // Back pops the stack the same way Done does, whether or not anything was captured.
        Button(onClick = { navController.popBackStack() }) {
            Text("Back")
        }
    }
}
