/*
 * Shows a guided caster sweep in Compose that reads the alignment view model's UI state and draws
 * a bubble level from the phone's tilt. Until a level baseline is zeroed, only the baseline setup
 * is shown. After that the user records the front-left wheel three times: straight, full left and
 * full right. Each recording is armed through the view model, which advances the step and capture
 * tick. A non-null caster result sends the user to the results screen.
 */
package com.jaltaren.align.presentation

import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

/**
 * Three tiers shared by the status text and the bubble: ready for level, warning for close or
 * unstable, danger for tilted or errors.
 */
private val ReadyColor = Color(0xFF66BB6A)
private val WarningColor = Color(0xFFFFB74D)
private val DangerColor = Color(0xFFEF5350)
private val LabelDim = Color(0xFF9E9E9E)

@Composable
fun CasterScreen(navController: NavController, viewModel: AlignmentViewModel) {
    // Collection pauses while the lifecycle is below STARTED, so the screen only recomposes while
    // visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val step = state.casterStepIndex
    // Straight → steer-left → steer-right.
    val prompts = listOf(
        "Steering wheel STRAIGHT. Record FL wheel.",
        "Steer FULL LEFT. Record FL wheel.",
        "Steer FULL RIGHT. Record FL wheel."
    )

    // Bubble level state — tilt distance from center (0 = perfect)
    val norm = kotlin.math.sqrt(state.tiltX * state.tiltX + state.tiltY * state.tiltY)
    // The distance from centre sets the tier; for example tiltX = 0.3 and tiltY = 0.3 give a norm
    // of about 0.42, which is close but not level.
    val isLevel = norm < 0.4f
    val isClose = norm < 1.5f

    // Keyed on Unit, so the caster state is reset once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { viewModel.resetForCaster() }
    // Re-runs whenever casterResult changes and reads the flow's current value rather than the
    // captured snapshot; popUpTo("home") clears entries above home so back from results lands on
    // home.
    LaunchedEffect(state.casterResult) {
        if (viewModel.uiState.value.casterResult != null) navController.navigate("results") { popUpTo("home") }
    }

    // Haptic feedback whenever the capture tick advances
    val haptic = LocalHapticFeedback.current
    // Fires on each change of captureTick; the > 0 check skips the buzz for a tick of 0.
    LaunchedEffect(state.captureTick) {
        if (state.captureTick > 0) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Caster Sweep + Ackermann", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(4.dp))

        // Gate: with no baseline, only the setup UI is drawn and return@Column ends the lambda
        // early, skipping the steps and the bottom button row.
        if (!state.levelBaselineSet) {
            Text("Set Level Baseline", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "This mode requires a phone holder/adapter on the wheel. " +
                    "Place the adapter + phone flat on a level surface, then tap SET ZERO LEVEL.",
                color = LabelDim,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(8.dp))
            Canvas(modifier = Modifier.size(170.dp).align(Alignment.CenterHorizontally)) {
                drawBubbleLevel(state.tiltX, state.tiltY, isLevel, isClose)
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = { viewModel.zeroBubbleLevel() }, modifier = Modifier.fillMaxWidth()) {
                Text("SET ZERO LEVEL")
            }
            Spacer(Modifier.height(4.dp))
            Button(onClick = { navController.popBackStack() }) { Text("Cancel") }
            return@Column
        }

        // The step index can reach 3 after the final capture, so it is capped to keep the label at
        // "3 of 3".
        Text("Step ${(step + 1).coerceAtMost(3)} of 3")

        // Shown only when readings come from the magnetometer and its reported accuracy is below
        // SENSOR_STATUS_ACCURACY_HIGH.
        if (state.usesMagnetometer && state.sensorAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            Spacer(Modifier.height(4.dp))
            Text("⚠ Magnetic interference — move away from metal or figure-8 the phone to recalibrate.",
                color = DangerColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
        }
        // Bounds guard: once step equals prompts.size, all three readings are taken and no prompt
        // is shown.
        if (step < prompts.size) {
            Text(prompts[step], style = MaterialTheme.typography.bodyLarge)
            if (step > 0) Text("Steer as far as you can and hold steady.", color = LabelDim, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(8.dp))
        Canvas(modifier = Modifier.size(170.dp).align(Alignment.CenterHorizontally)) {
            drawBubbleLevel(state.tiltX, state.tiltY, isLevel, isClose)
        }

        Spacer(Modifier.height(4.dp))
        // Order matters: instability is checked first, so a steady-looking level still reads "Hold
        // still…" until isStable is true.
        val (color, label) = when {
            !state.isStable -> WarningColor to "Hold still…"
            isLevel -> ReadyColor to "LEVEL — Ready to record"
            isClose -> WarningColor to "Almost level — hold steady"
            else -> DangerColor to "Tilted — adjust position"
        }
        Text(
            label,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
            color = color,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        Text(
            "Camber: ${"%.2f".format(state.liveCamber)}°",
            color = LabelDim,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        // An error takes precedence over the last sigma, and a sigma of 0 is treated as no capture
        // yet, so nothing is shown.
        if (state.captureError != null) {
            Text(state.captureError!!, color = DangerColor, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.CenterHorizontally))
        } else if (state.lastSigmaDeg > 0f) {
            Text("Last capture \u00B1${"%.2f".format(state.lastSigmaDeg)}\u00B0",
                color = LabelDim, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.CenterHorizontally))
        }

        Spacer(Modifier.height(8.dp))
        // After completion no record controls remain; leaving the screen is left to the
        // casterResult effect.
        if (!state.isComplete) {
            if (state.armed) {
                // The lambda form lets the indicator read captureProgress when it draws.
                LinearProgressIndicator(progress = { state.captureProgress }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(4.dp))
                Text(
                    if (state.isStable) "Capturing… keep holding" else "Hold still…",
                    fontWeight = FontWeight.Bold,
                    color = if (state.isStable) ReadyColor else WarningColor,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                Spacer(Modifier.height(6.dp))
                OutlinedButton(onClick = { viewModel.disarmCapture() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Cancel capture")
                }
            } else {
                Button(
                    onClick = { viewModel.armCapture(CaptureMode.CASTER) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Record") }
            }
        }

        Row {
            Button(onClick = { navController.popBackStack() }) { Text("Cancel") }
            Spacer(Modifier.weight(1f))
            // Re-zeroing stays available during the sweep, not only in the baseline gate.
            Button(onClick = { viewModel.zeroBubbleLevel() }) { Text("SET ZERO LEVEL") }
            Spacer(Modifier.width(8.dp))
            Button(onClick = { viewModel.resetForCaster() }) { Text("Reset") }
        }
    }
}

/**
 * Draws nested zones at 0.95, 0.45 and 0.15 of the radius. With three tilt units mapped to the
 * radius, the level threshold of 0.4 lands at about 0.13r, inside the inner ring, and the close
 * threshold of 1.5 lands at 0.5r, just outside the middle ring.
 */
private fun DrawScope.drawBubbleLevel(tiltX: Float, tiltY: Float, isLevel: Boolean, isClose: Boolean) {
    val cx = size.width / 2
    val cy = size.height / 2
    val radius = size.minDimension / 2

    drawCircle(color = Color(0xFF1A1A1A), radius = radius, center = Offset(cx, cy))
    drawCircle(color = Color(0xFF2A1A1A), radius = radius * 0.95f, center = Offset(cx, cy))
    drawCircle(color = Color(0xFF2A2A1A), radius = radius * 0.45f, center = Offset(cx, cy))
    drawCircle(color = Color(0xFF1A2A1A), radius = radius * 0.15f, center = Offset(cx, cy))

    drawCircle(color = DangerColor.copy(alpha = 0.3f), radius = radius * 0.95f, center = Offset(cx, cy), style = Stroke(width = 1f))
    drawCircle(color = WarningColor.copy(alpha = 0.3f), radius = radius * 0.45f, center = Offset(cx, cy), style = Stroke(width = 1f))
    drawCircle(color = ReadyColor.copy(alpha = 0.5f), radius = radius * 0.15f, center = Offset(cx, cy), style = Stroke(width = 1.5f))

    // Faint crosshair through the centre to judge the bubble's offset on each axis.
    drawLine(Color.White.copy(alpha = 0.2f), Offset(cx, cy - radius), Offset(cx, cy + radius), strokeWidth = 1f)
    drawLine(Color.White.copy(alpha = 0.2f), Offset(cx - radius, cy), Offset(cx + radius, cy), strokeWidth = 1f)

    // Bubble position — scale the tilt so that a tilt of 3 reaches the edge
    val scale = radius / 3f
    val bubbleX = cx + tiltX * scale
    val bubbleY = cy + tiltY * scale
    // This equals the tilt norm times scale, because the centre is subtracted back out.
    val dist = kotlin.math.sqrt((bubbleX - cx) * (bubbleX - cx) + (bubbleY - cy) * (bubbleY - cy))
    // The bubble is kept 24 px inside the rim. When the bubble is too far out, its offset is
    // scaled by maxDist / dist, which keeps the direction and shortens the length. Example: with
    // radius 200 and tilt (3, 4), the offset is (200, 266.7) and dist is 333.3. It is clamped to
    // (105.6, 140.8), whose length is 176. A dist of 0 never reaches the division.
    val maxDist = radius - 24f
    val clampedX = if (dist > maxDist) cx + (bubbleX - cx) * maxDist / dist else bubbleX
    val clampedY = if (dist > maxDist) cy + (bubbleY - cy) * maxDist / dist else bubbleY

    // Uses the same tiers as the status label, so the bubble colour and the text always agree.
    val bubbleColor = if (isLevel) ReadyColor else if (isClose) WarningColor else DangerColor
    drawCircle(color = bubbleColor.copy(alpha = 0.2f), radius = 32f, center = Offset(clampedX, clampedY))
    drawCircle(color = bubbleColor, radius = 18f, center = Offset(clampedX, clampedY))
    // A small highlight offset up and to the left gives the bubble a glossy look.
    drawCircle(color = Color.White.copy(alpha = 0.3f), radius = 8f, center = Offset(clampedX - 4f, clampedY - 4f))
}
