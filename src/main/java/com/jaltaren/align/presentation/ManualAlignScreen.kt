/*
 * Renders the no-holder toe and camber screen as one scrolling Compose column with three stages:
 * choosing what to measure, zeroing the bubble level on a flat surface, then stepping through the
 * workflow's readings. All state comes from the view model's UI state, and the screen only sends
 * intents back: mode choice, zeroing, arming or cancelling a capture, previous step and reset. It
 * never advances a step itself. Private DrawScope helpers paint a two-axis bubble for toe and the
 * baseline, a vertical spirit level for camber, a top-down car that tints wheels by progress, and
 * static phase diagrams. Launched effects reset the workflow on entry, buzz on each capture tick
 * and open results once a final result exists.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.jaltaren.align.domain.AlignmentStep
import com.jaltaren.align.domain.ManualAlignWorkflow
import com.jaltaren.align.domain.ManualMode
import com.jaltaren.align.domain.ManualReadingType
import com.jaltaren.align.domain.WheelPosition
import kotlin.math.abs
import kotlin.math.sqrt

/** Status colors. */
private val ReadyColor   = Color(0xFF66BB6A)
/**
 * Amber for passing states such as "Hold still…" and "Almost level"; the toe diagram also uses it
 * for its front-of-car arrow and label.
 */
private val WarningColor = Color(0xFFFFB74D)
/**
 * Red for tilted states, capture errors and the magnetometer warning; at 30% alpha it also strokes
 * the bubble level's outer ring.
 */
private val DangerColor  = Color(0xFFEF5350)
/**
 * Grey for the subtitle, hints, the "Live camber" caption, the last-capture line and the diagram's
 * ground label.
 */
private val LabelDim     = Color(0xFF9E9E9E)

// Car wheel-indicator colors
private val CarBodyColor    = Color(0xFF2A2A2A)
/**
 * Shared outline grey for the car body, axles, the wheel hub and rim in the toe diagram, the
 * ground line in the baseline diagram and the sidewall edges.
 */
private val CarStrokeColor  = Color(0xFF555555)
private val TireInactive    = Color(0xFF505050)
/**
 * Same ARGB value as ReadyColor, so the active wheel matches the green "Ready" text.
 */
private val TireActive      = Color(0xFF66BB6A)
/**
 * Also the phone fill in every diagram, so a finished wheel and the drawn phone share one blue.
 */
private val TireDone        = Color(0xFF90CAF9)
private val WindshieldColor = Color(0xFF37474F)

// Spirit-level zone colors
private val BarGreen  = Color(0xFF4CAF50)
/**
 * These three zone colors are used only by the vertical spirit level.
 */
private val BarYellow = Color(0xFFFFEB3B)
private val BarRed    = Color(0xFFF44336)

/**
 * No-holder "Manual Toe Camber Align" screen. Readings are captured through
 * [AlignmentViewModel]; [ManualAlignWorkflow] supplies the reading order.
 */
@Composable
fun ManualAlignScreen(navController: NavController, viewModel: AlignmentViewModel) {
    // Collected with lifecycle awareness, so the screen recomposes on every state change,
    // including each tilt update, while it is visible.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val workflow = viewModel.manualWorkflow
    val manualIndex = ui.manualStepIndex
    // Denominator for the progress bar and cap for the step counter and the completed-wheel scan.
    val total = workflow.steps.size
    val measurer = rememberTextMeasurer()

    val baselineSet = ui.levelBaselineSet
    // Length of the two-axis tilt vector. For example, tiltX 0.3 and tiltY 0.4 give 0.5, which
    // fails the level test but passes the close test.
    val magnitude = sqrt(ui.tiltX * ui.tiltX + ui.tiltY * ui.tiltY)
    // These two thresholds drive both the bubble color and the toe status text. The baseline stage
    // uses them as well.
    val isLevel = magnitude < 0.4f
    val isClose = magnitude < 1.5f

    // A null result, or any step that is not a ManualReading, leaves showStep false and both the
    // active position and the reading type null.
    val currentStep: AlignmentStep? = workflow.getNextStep(manualIndex)
    val showStep = currentStep is AlignmentStep.ManualReading
    val activePos = (currentStep as? AlignmentStep.ManualReading)?.position
    // Any non-TOE value here, null included, takes the camber branch in the diagram, tilt feedback
    // and button label below.
    val activeReadingType = (currentStep as? AlignmentStep.ManualReading)?.type

    // Wheels already finished for the CURRENT phase (toe or camber), so the
    // indicator tints each correctly for the reading being taken.
    val completedWheels = run {
        // Only steps before the current index whose reading type matches the active one are
        // counted, so toe completions are not shown as done during camber. If the first four steps
        // were toe readings and index 5 is a camber step, only the camber reading at index 4
        // counts.
        val done = mutableSetOf<WheelPosition>()
        // Capping at total keeps the loop inside the step list even when the index has run past
        // the last step.
        for (i in 0 until manualIndex.coerceAtMost(total)) {
            val s = workflow.steps[i]
            if (s is AlignmentStep.ManualReading && s.type == activeReadingType) {
                done.add(s.position)
            }
        }
        done
    }

    // Reset the manual workflow when the screen opens.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on
        // recomposition; the first frame still shows whatever state was there before.
        viewModel.resetManualAlign()
    }

    // Haptic feedback on each new capture tick.
    val haptic = androidx.compose.ui.platform.LocalHapticFeedback.current
    // The effect restarts whenever captureTick changes. The guard skips zero or negative values,
    // so opening the screen does not buzz.
    androidx.compose.runtime.LaunchedEffect(ui.captureTick) {
        if (ui.captureTick > 0) {
            haptic.performHapticFeedback(
                androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress,
            )
        }
    }

    // Workflow done -> results.
    androidx.compose.runtime.LaunchedEffect(ui.finalResult) {
        // Reads the current state value when the effect launches. The popUpTo with inclusive false
        // clears everything above "home" but keeps it, so Back from results lands on home, not
        // here.
        if (viewModel.uiState.value.finalResult != null) {
            navController.navigate("results") { popUpTo("home") { inclusive = false } }
        }
    }

    // Exactly one of three branches shows, chosen first by manualModeSelected and then by
    // levelBaselineSet.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("Manual Toe Camber Align", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            // Subtitle reflects the selected measurement.
            when (ui.manualMode) {
                // The else arm covers TOE_AND_CAMBER and any other mode value.
                ManualMode.TOE_ONLY ->
                    "No holder — toe only"
                ManualMode.CAMBER_ONLY ->
                    "No holder — camber only"
                else -> "No holder — toe & camber"
            },
            color = LabelDim,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(4.dp))

        // ── No-holder measurement selector ──────────────────────────────────
        if (!ui.manualModeSelected) {
            // Stage one. Each button only calls setManualMode; the screen moves on only when the
            // view model sets manualModeSelected.
            Text("What do you want to measure?", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { viewModel.setManualMode(ManualMode.TOE_AND_CAMBER) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Toe & Camber — full 8-reading workflow") }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { viewModel.setManualMode(ManualMode.TOE_ONLY) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Toe only — 4 readings, zero the bubble") }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { viewModel.setManualMode(ManualMode.CAMBER_ONLY) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Camber only — 4 readings, edge camber") }
            Spacer(Modifier.height(12.dp))
            Button(onClick = { navController.popBackStack() }) { Text("Back") }
        } else if (!baselineSet) {
            // Stage two is shown until the view model reports levelBaselineSet; pressing the
            // button below is expected to change that flag.
            Text("Set Level Baseline", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "Place the phone flat on a level surface (screen facing up). " +
                    "This sets the zero reference for the bubble level.",
                color = LabelDim,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            Canvas(modifier = Modifier.size(140.dp).align(Alignment.CenterHorizontally)) {
                // The diagram sizes itself from the canvas width, so changing the 140 dp size
                // scales it.
                drawPhoneOnGroundDiagram(measurer)
            }
            Spacer(Modifier.height(8.dp))
            Canvas(modifier = Modifier.size(170.dp).align(Alignment.CenterHorizontally)) {
                // The same isLevel and isClose thresholds as the toe stage color this bubble.
                drawBubbleLevel(ui.tiltX, ui.tiltY, isLevel, isClose)
            }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { viewModel.zeroBubbleLevel() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Zero the Level (phone is flat)") }
            Spacer(Modifier.height(4.dp))
            Button(onClick = { navController.popBackStack() }) { Text("Back") }
        } else {
            // ── Step header + car wheel indicator ───────────────────────────
            LinearProgressIndicator(
                progress = { (manualIndex.toFloat() / total).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown one-based and capped at total, so after the last reading it reads "Step N of
            // N". The progress above is manualIndex divided by total, clamped to 0..1; index 3 of
            // 8 gives 0.375 and "Step 4 of 8".
            Text("Step ${(manualIndex + 1).coerceAtMost(total)} of $total")

            // Magnetometer accuracy warning while the compass is in use.
            if (ui.usesMagnetometer && ui.sensorAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                // SENSOR_STATUS_ACCURACY_HIGH is Android's top accuracy level, so medium, low and
                // unreliable all show the warning, and only while usesMagnetometer is set.
                Spacer(Modifier.height(4.dp))
                Text(
                    "⚠ Magnetic interference — move away from metal or " +
                        "figure-8 the phone to recalibrate.",
                    color = DangerColor, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }

            // ── Active wheel callout ────────────────────────────────────────
            if (showStep) {
                Spacer(Modifier.height(4.dp))
                // showStep was derived from the same currentStep, so this cast runs only when the
                // step is a ManualReading.
                val reading = currentStep as AlignmentStep.ManualReading
                Text(
                    "${reading.position.label} — ${reading.type.label}",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(reading.type.instruction, color = WarningColor, fontSize = 13.sp)
            }

            Spacer(Modifier.height(6.dp))

            // ── Car wheel indicator + phase diagram side by side ───────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The completed set holds only wheels of the active reading type, so the car
                // resets to grey when the phase switches.
                Canvas(modifier = Modifier.size(130.dp)) {
                    drawManualWheelIndicator(activePos, completedWheels)
                }
                Spacer(Modifier.width(8.dp))
                Canvas(modifier = Modifier.size(130.dp)) {
                    // A null reading type falls through to the camber diagram.
                    if (activeReadingType == ManualReadingType.TOE) {
                        drawToeDiagram(measurer)
                    } else {
                        drawCamberDiagram(measurer)
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // ── Tilt feedback: bubble level for toe, vertical spirit level for camber ──
            if (activeReadingType == ManualReadingType.TOE) {
                // Toe takes the phone flat on the tread, so the two-axis bubble is the right
                // feedback.
                Canvas(modifier = Modifier.size(150.dp).align(Alignment.CenterHorizontally)) {
                    drawBubbleLevel(ui.tiltX, ui.tiltY, isLevel, isClose)
                }
                Spacer(Modifier.height(4.dp))
                // Order matters: stability is checked first, so a level but moving phone still
                // says "Hold still…". Level is tested before close because every level magnitude
                // is also close.
                val (stateText, stateColor) = when {
                    !ui.isStable -> "Hold still…" to WarningColor
                    isLevel      -> "LEVEL — Ready" to ReadyColor
                    isClose      -> "Almost level"  to WarningColor
                    else         -> "Tilted — adjust" to DangerColor
                }
                Text(
                    stateText,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = stateColor, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            } else {
                // Camber: hold the phone plumb against the tire. Show a vertical
                // spirit level + the live edge camber.
                val tilt = ui.uprightTilt
                // Camber tests one axis, the absolute upright tilt. Green is below 0.5 and amber
                // below 1.5; for example, -0.7 is amber.
                val cLevel  = abs(tilt) < 0.5f
                val cClose  = abs(tilt) < 1.5f
                // A narrow 50 by 150 dp canvas makes the spirit level a tall tube.
                Canvas(
                    modifier = Modifier.size(width = 50.dp, height = 150.dp)
                        .align(Alignment.CenterHorizontally),
                ) { drawSpiritLevel(tilt, cLevel, cClose) }
                Spacer(Modifier.height(6.dp))
                // Two decimals via String.format, which follows the default locale, so some
                // devices show a comma as the decimal separator.
                Text(
                    "${"%.2f".format(ui.liveEdgeCamber)}°",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    "Live camber",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = LabelDim, fontSize = 12.sp,
                )
                Spacer(Modifier.height(6.dp))
                // Same precedence as the toe text: stability first, then plumb, then almost plumb.
                val (cText, cColor) = when {
                    !ui.isStable -> "Hold still…" to WarningColor
                    cLevel       -> "Plumb & steady — flush against the sidewall" to ReadyColor
                    cClose       -> "Almost plumb" to WarningColor
                    else         -> "Tilted — hold the phone upright" to DangerColor
                }
                Text(
                    cText,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = cColor, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }

            // ── Last auto-capture noise/status ──────────────────────────────
            val captureError = ui.captureError
            // A capture error hides the noise line. The sigma line shows only for a positive
            // value, so zero hides it.
            if (captureError != null) {
                Text(
                    captureError,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = DangerColor, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            } else if (ui.lastSigmaDeg > 0f) {
                Text(
                    "Last capture ±${"%.2f".format(ui.lastSigmaDeg)}°",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = LabelDim, fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(8.dp))

            // ── Hands-off auto-capture ──────────────────────────────────────
            // Tap READY, set the phone, then hold it still until the capture completes.
            if (!ui.isComplete) {
                // While armed, the capture progress, a status line and Cancel replace the READY
                // button. Nothing shows here once isComplete is set.
                if (ui.armed) {
                    // Capture-window progress.
                    LinearProgressIndicator(
                        progress = { ui.captureProgress },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(4.dp))
                    // Camber readings ask for the bubble to be centered first.
                    val centering = activeReadingType == ManualReadingType.CAMBER &&
                        abs(ui.uprightTilt) >= 0.5f
                    // Camber asks for centering while the absolute upright tilt is at or above
                    // 0.5, the same limit as cLevel above. Stability still takes precedence.
                    val (armText, armColor) = when {
                        !ui.isStable -> "Hold still…" to WarningColor
                        centering    -> "Center the bubble — hold plumb…" to WarningColor
                        else         -> "Capturing… keep holding" to ReadyColor
                    }
                    Text(
                        armText,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = armColor, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Cancel only calls disarmCapture; the READY button returns once the view
                    // model clears armed.
                    OutlinedButton(
                        onClick = { viewModel.disarmCapture() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Cancel") }
                } else {
                    // A null type is labelled CAMBER. The second argument to armCapture below is
                    // true only for camber readings.
                    val typeLabel = if (activeReadingType == ManualReadingType.TOE) "TOE" else "CAMBER"
                    // Arm a manual capture for the current reading type.
                    Button(
                        onClick = {
                            viewModel.armCapture(
                                CaptureMode.MANUAL,
                                activeReadingType == ManualReadingType.CAMBER,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("READY — auto-capture $typeLabel") }
                }
            }

            // ── Navigation ──────────────────────────────────────────────────
            Row {
                // Within the workflow Back steps to the previous reading; on the first step it
                // leaves the screen.
                Button(onClick = {
                    if (manualIndex > 0) viewModel.previousManualStep() else navController.popBackStack()
                }) { Text("Back") }
                Spacer(Modifier.weight(1f))
                // Lets the baseline be re-zeroed mid-workflow without returning to stage two.
                Button(onClick = { viewModel.zeroBubbleLevel() }) { Text("Zero Level") }
                Spacer(Modifier.width(8.dp))
                // Reset uses the same view model call as the entry effect.
                Button(onClick = { viewModel.resetManualAlign() }) { Text("Reset") }
            }
        }
    }
}

// ── Phone-on-ground orientation diagram (level-baseline step) ─────────────────
// Communicates the phone-flat / screen-up reference orientation at a glance.
private fun DrawScope.drawPhoneOnGroundDiagram(textMeasurer: TextMeasurer) {
    // Side view of a phone lying screen-up on a line. Every length is a multiple of u, a tenth of
    // the canvas width, so the drawing scales with the canvas.
    val w = size.width
    val h = size.height
    val u = w / 10f

    val cx = w / 2f
    // The ground sits at 60% of the height, leaving room above for the arrow and label and below
    // for the ground caption.
    val groundY = h * 0.60f
    val phoneInset = u * 0.5f
    val groundLeft = phoneInset
    val groundRight = w - phoneInset

    // Ground line
    drawLine(
        color = CarStrokeColor,
        start = Offset(groundLeft, groundY),
        end = Offset(groundRight, groundY),
        strokeWidth = 2f,
    )

    // Phone on ground (side view: screen up)
    val phoneW = u * 7f
    val phoneH = u * 0.5f
    val phoneLeft = cx - phoneW / 2f
    // The phone's bottom edge lies on the ground line, so it appears to rest on it.
    val phoneTop = groundY - phoneH
    drawRoundRect(
        color = TireDone,
        topLeft = Offset(phoneLeft, phoneTop),
        size = Size(phoneW, phoneH),
        cornerRadius = CornerRadius(u * 0.1f),
    )
    // The outline is drawn after the fill so the stroke stays visible.
    drawRoundRect(
        color = Color(0xFF64B5F6),
        topLeft = Offset(phoneLeft, phoneTop),
        size = Size(phoneW, phoneH),
        cornerRadius = CornerRadius(u * 0.1f),
        style = Stroke(1.5f),
    )

    // "Screen up" arrow above the phone
    val arrowBaseY = phoneTop - u * 0.1f
    // The shaft runs from just above the phone (0.1u) up to 1.2u above it.
    val arrowTipY = phoneTop - u * 1.2f
    drawLine(
        color = Color(0xFF64B5F6),
        start = Offset(cx, arrowBaseY),
        end = Offset(cx, arrowTipY),
        strokeWidth = 2f,
    )
    // A triangle whose tip is at the shaft end and whose base is 0.3u lower and 0.4u wide, so it
    // points up.
    val arrowHead = Path().apply {
        moveTo(cx, arrowTipY)
        lineTo(cx - u * 0.2f, arrowTipY + u * 0.3f)
        lineTo(cx + u * 0.2f, arrowTipY + u * 0.3f)
        close()
    }
    drawPath(arrowHead, Color(0xFF64B5F6))

    // "Screen up" label
    val screenStyle = TextStyle(color = Color(0xFF64B5F6), fontSize = 9.sp)
    // Measured first so the label can be centered: left edge = cx minus half the measured width.
    val screenLayout = textMeasurer.measure("Screen up", screenStyle)
    drawText(
        textMeasurer = textMeasurer,
        text = "Screen up",
        topLeft = Offset(cx - screenLayout.size.width / 2f, phoneTop - u * 1.8f),
        style = screenStyle,
    )

    // Ground label
    val groundStyle = TextStyle(color = LabelDim, fontSize = 9.sp)
    // Centered the same way and placed 0.4u below the ground line.
    val groundLayout = textMeasurer.measure("Flat surface", groundStyle)
    drawText(
        textMeasurer = textMeasurer,
        text = "Flat surface",
        topLeft = Offset(cx - groundLayout.size.width / 2f, groundY + u * 0.4f),
        style = groundStyle,
    )
}

// ── Manual phase diagrams: TOE shows the phone flat on top of the tire;
// CAMBER shows the phone on edge against the sidewall, screen out.

private fun DrawScope.drawToeDiagram(textMeasurer: TextMeasurer) {
    // Toe phase illustration: a wheel seen from the side with the phone flat on its top and an
    // arrow toward the front of the car, scaled by u as in the other diagrams.
    val w = size.width
    val h = size.height
    val u = w / 10f

    // Wheel view
    val wheelCx = w * 0.42f
    // The wheel sits left of center (42% of width) and a little below middle to leave room for the
    // arrow and labels above.
    val wheelCy = h * 0.55f
    val wheelR  = u * 3f

    // Concentric circles build the wheel: tire fill, tire outline, rim at 55% of the radius with
    // its own outline, then a hub at 15%.
    drawCircle(color = Color(0xFF606060), radius = wheelR, center = Offset(wheelCx, wheelCy))
    drawCircle(color = Color(0xFF333333), radius = wheelR, center = Offset(wheelCx, wheelCy),
        style = Stroke(2f))
    drawCircle(color = Color(0xFF444444), radius = wheelR * 0.55f, center = Offset(wheelCx, wheelCy))
    drawCircle(color = CarStrokeColor,
        radius = wheelR * 0.55f, center = Offset(wheelCx, wheelCy), style = Stroke(1.5f))
    drawCircle(color = CarStrokeColor, radius = wheelR * 0.15f,
        center = Offset(wheelCx, wheelCy))

    // Phone flat at the top of the tread.
    val phoneW = u * 3.2f
    val phoneH = u * 0.4f
    val phoneLeft = wheelCx - phoneW / 2f
    // The phone top sits 0.1u below the top of the tire circle, so the phone overlaps the tread.
    val phoneTop = wheelCy - wheelR + u * 0.1f
    drawRoundRect(
        color = TireDone,
        topLeft = Offset(phoneLeft, phoneTop),
        size = Size(phoneW, phoneH),
        cornerRadius = CornerRadius(u * 0.08f),
    )
    drawRoundRect(
        color = Color(0xFF64B5F6),
        topLeft = Offset(phoneLeft, phoneTop),
        size = Size(phoneW, phoneH),
        cornerRadius = CornerRadius(u * 0.08f),
        style = Stroke(1.5f),
    )

    // Direction arrow: front of car
    val arrowY = phoneTop - u * 0.5f
    // The arrow shaft spans the phone's width, 0.5u above it.
    drawLine(
        color = WarningColor,
        start = Offset(phoneLeft, arrowY),
        end = Offset(phoneLeft + phoneW, arrowY),
        strokeWidth = 2f,
    )
    // The arrowhead is at the right end and points right: tip on the shaft, base 0.25u back and
    // 0.2u either side.
    val arrowTip = Path().apply {
        moveTo(phoneLeft + phoneW, arrowY)
        lineTo(phoneLeft + phoneW - u * 0.25f, arrowY - u * 0.2f)
        lineTo(phoneLeft + phoneW - u * 0.25f, arrowY + u * 0.2f)
        close()
    }
    drawPath(arrowTip, WarningColor)

    // Label direction
    val dirStyle = TextStyle(color = WarningColor, fontSize = 8.sp, fontWeight = FontWeight.Bold)
    drawText(
        textMeasurer = textMeasurer,
        text = "Front of car →",
        topLeft = Offset(phoneLeft, arrowY - u * 0.6f),
        style = dirStyle,
    )

    // Label phone position
    val phoneLabelStyle = TextStyle(color = TireDone, fontSize = 8.sp)
    // Placed below the wheel at its bottom plus one phone height, from near the left edge.
    drawText(
        textMeasurer = textMeasurer,
        text = "Phone flat at top of tire",
        topLeft = Offset(u * 0.2f, wheelCy + wheelR + phoneH),
        style = phoneLabelStyle,
    )

    // "Phase: TOE"
    val phaseStyle = TextStyle(color = ReadyColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    // The phase name sits at 88% of the height, just above the dashed ground at 93%.
    drawText(
        textMeasurer = textMeasurer,
        text = "TOE",
        topLeft = Offset(u * 0.3f, h * 0.88f),
        style = phaseStyle,
    )

    // Ground reference line (dashed)
    val groundY = h * 0.93f
    // Dashes are 0.3u long with 0.2u gaps and start at zero phase.
    drawLine(
        color = Color(0xFF444444),
        start = Offset(u * 0.5f, groundY),
        end = Offset(w - u * 0.5f, groundY),
        strokeWidth = 1.5f,
        pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(
            floatArrayOf(u * 0.3f, u * 0.2f), 0f,
        ),
    )
}

/**
 * Camber phase illustration: the tire as a tall block with tread lines, and the phone standing on
 * edge beside it, screen out.
 */
private fun DrawScope.drawCamberDiagram(textMeasurer: TextMeasurer) {
    val w = size.width
    val h = size.height
    val u = w / 10f

    // Side view: tire sidewall (wall at left)
    val wallX = w * 0.38f
    val wallW = u * 3.5f
    val wallH = u * 6f
    // The 6u-tall wall is centered vertically, and its horizontal center is at 38% of the width.
    val wallTop = h * 0.5f - wallH / 2f
    val wallLeft = wallX - wallW / 2f
    drawRoundRect(
        color = Color(0xFF424242),
        topLeft = Offset(wallLeft, wallTop),
        size = Size(wallW, wallH),
        cornerRadius = CornerRadius(wallW * 0.15f),
    )
    drawRoundRect(
        color = Color(0xFF666666),
        topLeft = Offset(wallLeft, wallTop),
        size = Size(wallW, wallH),
        cornerRadius = CornerRadius(wallW * 0.15f),
        style = Stroke(1.5f),
    )

    // Tread inside sidewall
    for (i in 1..5) {
        // i runs 1..5, so the lines fall at one-sixth steps inside the wall and never on its top
        // or bottom edge; each is inset 10% from both sides.
        val ty = wallTop + i * wallH / 6f
        drawLine(
            color = Color(0xFF333333),
            start = Offset(wallLeft + wallW * 0.1f, ty),
            end = Offset(wallLeft + wallW * 0.9f, ty),
            strokeWidth = 1.5f,
        )
    }

    // Sidewall edges
    val edgeTop = h * 0.5f - wallH * 0.35f
    // The edge lines cover the middle 70% of the wall's height.
    val edgeBottom = h * 0.5f + wallH * 0.35f
    drawLine(
        color = CarStrokeColor,
        start = Offset(wallLeft + 2f, edgeTop),
        end = Offset(wallLeft + 2f, edgeBottom),
        strokeWidth = 1f,
    )
    drawLine(
        color = CarStrokeColor,
        start = Offset(wallX + wallW / 2f - 2f, edgeTop),
        end = Offset(wallX + wallW / 2f - 2f, edgeBottom),
        strokeWidth = 1f,
    )

    // Phone on its edge (vertical, screen facing out)
    val phoneW = u * 2.2f
    val phoneH = u * 4.5f
    // The phone starts 0.3u right of the wall's right edge, leaving a visible gap.
    val phoneLeft = wallX + wallW / 2f + u * 0.3f
    val phoneTop = h * 0.5f - phoneH / 2f
    drawRoundRect(
        color = TireDone,
        topLeft = Offset(phoneLeft, phoneTop),
        size = Size(phoneW, phoneH),
        cornerRadius = CornerRadius(u * 0.15f),
    )
    // The outline is followed by a lighter screen inset 10% horizontally and 5% vertically, drawn
    // last so it sits on top.
    drawRoundRect(
        color = Color(0xFF64B5F6),
        topLeft = Offset(phoneLeft, phoneTop),
        size = Size(phoneW, phoneH),
        cornerRadius = CornerRadius(u * 0.15f),
        style = Stroke(1.5f),
    )
    // Screen glow
    drawRoundRect(
        color = Color(0xFFBBDEFB),
        topLeft = Offset(phoneLeft + phoneW * 0.1f, phoneTop + phoneH * 0.05f),
        size = Size(phoneW * 0.8f, phoneH * 0.9f),
        cornerRadius = CornerRadius(u * 0.08f),
    )

    // "Phone on edge" label
    val labelStyle = TextStyle(color = WarningColor, fontSize = 8.sp, fontWeight = FontWeight.Bold)
    // Both captions sit in the top-left corner, 0.6u apart vertically.
    drawText(
        textMeasurer = textMeasurer,
        text = "Phone on edge",
        topLeft = Offset(u * 0.2f, u * 0.3f),
        style = labelStyle,
    )
    drawText(
        textMeasurer = textMeasurer,
        text = "Screen facing out",
        topLeft = Offset(u * 0.2f, u * 0.9f),
        style = TextStyle(color = TireDone, fontSize = 8.sp),
    )

    // "Phase: CAMBER"
    val phaseStyle = TextStyle(color = ReadyColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    // Same placement as the toe diagram's phase label, so switching phases swaps only the word.
    drawText(
        textMeasurer = textMeasurer,
        text = "CAMBER",
        topLeft = Offset(u * 0.3f, h * 0.88f),
        style = phaseStyle,
    )

    // Ground line
    val groundY = h * 0.93f
    // Same dashed ground as the toe diagram.
    drawLine(
        color = Color(0xFF444444),
        start = Offset(u * 0.5f, groundY),
        end = Offset(w - u * 0.5f, groundY),
        strokeWidth = 1.5f,
        pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(
            floatArrayOf(u * 0.3f, u * 0.2f), 0f,
        ),
    )
}

// ── Vertical spirit level for camber ──────────────────────────────────────────
// The bubble centers when the phone is held plumb against the tire.
private fun DrawScope.drawSpiritLevel(tilt: Float, isUpright: Boolean, isClose: Boolean) {
    // Draws a vertical tube with colored zones and a bubble that moves with tilt; isUpright and
    // isClose choose the bubble color and are computed by the caller.
    val w = size.width
    val h = size.height
    val cx = w / 2f
    // The tube is 60% of the canvas width and centered.
    val barW = w * 0.60f
    val barLeft = cx - barW / 2f
    // A corner radius of half the tube width rounds both ends into a pill.
    val radius = CornerRadius(barW / 2f)

    // glass tube
    drawRoundRect(color = Color(0xFF1A1A1A), topLeft = Offset(barLeft, 0f),
        size = Size(barW, h), cornerRadius = radius)

    // color zones: green center, yellow either side, red at both ends
    val gMid = h * 0.12f; val zH = h * 0.15f; val half = gMid / 2f
    // Green is 12% of the height centered on the middle, yellow 15% each side, and red fills the
    // rest. For h = 300: green 132–168, yellow 87–132 and 168–213, red 0–87 and 213–300.
    val cy = h / 2f; val bL = cy - half; val bR = cy + half
    // Square rectangles drawn over the rounded glass; the rounded border drawn next restores the
    // outline.
    drawRect(color = BarRed,    topLeft = Offset(barLeft, 0f),        size = Size(barW, bL - zH))
    drawRect(color = BarYellow, topLeft = Offset(barLeft, bL - zH),   size = Size(barW, zH))
    drawRect(color = BarGreen,  topLeft = Offset(barLeft, bL),        size = Size(barW, gMid))
    drawRect(color = BarYellow, topLeft = Offset(barLeft, bR),        size = Size(barW, zH))
    drawRect(color = BarRed,    topLeft = Offset(barLeft, bR + zH),   size = Size(barW, h - (bR + zH)))

    // border + reference line
    drawRoundRect(color = Color(0xFF444444), topLeft = Offset(barLeft, 0f),
        size = Size(barW, h), cornerRadius = radius, style = Stroke(1.5f))
    // The center line marks where the bubble sits at zero tilt.
    drawLine(color = Color(0xFF888888), start = Offset(barLeft, cy),
        end = Offset(barLeft + barW, cy), strokeWidth = 1.5f)

    // air bubble follows the tilt (upright = center), kept inside the tube
    val bubbleY = (cy + (h / 6f) * tilt).coerceIn(radius.x, h - radius.x)
    // The bubble moves h/6 per unit of tilt; positive tilt moves it down because canvas y grows
    // downward. It is clamped to one corner radius from each end. For h = 300 and a 30 px tube,
    // tilt 1 gives 200 and tilt 10 clamps to 285.
    val bubbleR = barW * 0.35f
    // Upright wins over close, as in the caller's text.
    val bubbleColor = when { isUpright -> ReadyColor; isClose -> WarningColor; else -> DangerColor }
    // A 30%-alpha halo at 1.4 times the bubble radius, then the bubble, then a small highlight
    // shifted 2 px up and left.
    drawCircle(color = bubbleColor.copy(alpha = 0.3f), radius = bubbleR * 1.4f,
        center = Offset(cx, bubbleY))
    drawCircle(color = bubbleColor, radius = bubbleR, center = Offset(cx, bubbleY))
    drawCircle(color = Color.White.copy(alpha = 0.3f), radius = bubbleR * 0.4f,
        center = Offset(cx - 2f, bubbleY - 2f))
}

// ── Car wheel indicator ───────────────────────────────────────────────────────
// Top-down view of the car with the four wheels highlighted as you move through
// the workflow. Completed wheels turn blue, the active wheel is green with a glow ring.
private fun DrawScope.drawManualWheelIndicator(
    active: WheelPosition?,
    completed: Set<WheelPosition>,
) {
    // Top-down car whose four tires are colored from the active position and the completed set;
    // the car's front is at the top of the canvas.
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val cy = h / 2f
    // All lengths are multiples of u, a tenth of the canvas width.
    val u = w / 10f   // unit scale

    // Car body
    val bodyW = u * 3.4f
    val bodyH = u * 5.5f
    val bodyLeft = cx - bodyW / 2f
    // The body is 3.4u wide and 5.5u tall, centered on the canvas.
    val bodyTop  = cy - bodyH / 2f
    val bodyRadius = CornerRadius(u * 0.5f)
    drawRoundRect(
        color = CarBodyColor,
        topLeft = Offset(bodyLeft, bodyTop),
        size = Size(bodyW, bodyH),
        cornerRadius = bodyRadius,
    )
    drawRoundRect(
        color = CarStrokeColor,
        topLeft = Offset(bodyLeft, bodyTop),
        size = Size(bodyW, bodyH),
        cornerRadius = bodyRadius,
        style = Stroke(2f),
    )

    // Windshield
    val wsW = u * 2.1f
    // The windshield starts 1.8u above center, and the smaller rear window 1.2u below; this marks
    // the top as the front.
    val wsH = u * 0.8f
    drawRoundRect(
        color = WindshieldColor,
        topLeft = Offset(cx - wsW / 2f, cy - u * 1.8f),
        size = Size(wsW, wsH),
        cornerRadius = CornerRadius(u * 0.15f),
    )

    // Rear window
    drawRoundRect(
        color = WindshieldColor,
        topLeft = Offset(cx - wsW * 0.4f, cy + u * 1.2f),
        size = Size(wsW * 0.8f, u * 0.6f),
        cornerRadius = CornerRadius(u * 0.15f),
    )

    // Wheel positions: [FL, FR, RL, RR]
    val tireW = u * 0.8f
    val tireH = u * 1.4f
    // Distance from the center to each tire's center: half the body, half a tire and a 0.15u gap,
    // so the tires sit just outside the body. For u = 30: 51 + 12 + 4.5 = 67.5.
    val tireGapX = bodyW / 2f + tireW / 2f + u * 0.15f
    val tireFrontY = cy - u * 1.6f
    // Front and rear axles are 1.6u either side of center.
    val tireRearY  = cy + u * 1.6f

    // Left wheels are on the canvas's left, matching a car seen from above with its front at the
    // top.
    val positions = listOf(
        Triple(WheelPosition.FL, cx - tireGapX, tireFrontY),
        Triple(WheelPosition.FR, cx + tireGapX, tireFrontY),
        Triple(WheelPosition.RL, cx - tireGapX, tireRearY),
        Triple(WheelPosition.RR, cx + tireGapX, tireRearY),
    )

    for ((pos, tx, ty) in positions) {
        // Active is checked before completed, so a wheel in both shows green.
        val tireColor = when {
            pos == active      -> TireActive
            pos in completed   -> TireDone
            else               -> TireInactive
        }
        // Tire corners are 20% of the tire width.
        val tRadius = CornerRadius(tireW * 0.2f)
        drawRoundRect(
            color = tireColor,
            topLeft = Offset(tx - tireW / 2f, ty - tireH / 2f),
            size = Size(tireW, tireH),
            cornerRadius = tRadius,
        )
        // Glow ring on active wheel
        if (pos == active) {
            // The glow ring is 2 px outside the tire on every side, stroked at half alpha.
            drawRoundRect(
                color = tireColor,
                topLeft = Offset(tx - tireW / 2f - 2f, ty - tireH / 2f - 2f),
                size = Size(tireW + 4f, tireH + 4f),
                cornerRadius = tRadius,
                style = Stroke(3f),
                alpha = 0.5f,
            )
        }
    }

    // Axle lines
    drawLine(CarStrokeColor,
        Offset(cx - tireGapX + tireW / 2f, tireFrontY),
        Offset(cx + tireGapX - tireW / 2f, tireFrontY),
        strokeWidth = 2f)
    // The axles run between the inner tire edges, drawn after the body and tires so they cross the
    // body.
    drawLine(CarStrokeColor,
        Offset(cx - tireGapX + tireW / 2f, tireRearY),
        Offset(cx + tireGapX - tireW / 2f, tireRearY),
        strokeWidth = 2f)
}

// ── Bubble level (Compose Canvas) ─────────────────────────────────────────────
// The bubble drifts with the tilt and is clamped inside the outer ring.
private fun DrawScope.drawBubbleLevel(tiltX: Float, tiltY: Float, isLevel: Boolean, isClose: Boolean) {
    // Draws a round two-axis level whose bubble moves with tiltX and tiltY; the caller supplies
    // isLevel and isClose.
    val w  = size.width
    val h  = size.height
    val cx = w / 2f
    val cy = h / 2f
    // The radius uses the shorter side so the circle fits a non-square canvas.
    val r  = minOf(w, h) / 2f

    drawCircle(color = Color(0xFF1A1A1A), radius = r, center = Offset(cx, cy))
    drawCircle(color = Color(0xFF2A1A1A), radius = r * 0.95f, center = Offset(cx, cy))
    // Filled discs at r, 0.95r and 0.45r, plus a 0.15r bullseye, form the zones; the strokes below
    // outline the same radii.
    drawCircle(color = Color(0xFF2A2A1A), radius = r * 0.45f, center = Offset(cx, cy))

    // bullseye
    drawCircle(color = Color(0xFF1A2A1A), radius = r * 0.15f, center = Offset(cx, cy))
    drawCircle(color = DangerColor.copy(alpha = 0.3f), radius = r * 0.95f, center = Offset(cx, cy), style = Stroke(1f))
    drawCircle(color = WarningColor.copy(alpha = 0.3f), radius = r * 0.45f, center = Offset(cx, cy), style = Stroke(1f))
    drawCircle(color = ReadyColor.copy(alpha = 0.5f), radius = r * 0.15f, center = Offset(cx, cy), style = Stroke(1.5f))

    // crosshair
    drawLine(color = Color.White.copy(alpha = 0.2f), start = Offset(cx, cy - r), end = Offset(cx, cy + r), strokeWidth = 1f)
    // Faint crosshair lines span the full diameter through the center.
    drawLine(color = Color.White.copy(alpha = 0.2f), start = Offset(cx - r, cy), end = Offset(cx + r, cy), strokeWidth = 1f)

    // bubble drifts from tilt, clamped to the plane
    var bx = cx + tiltX * r / 3f
    // The bubble moves r/3 per unit of tilt. Under the caller's 0.4 level limit it stays within
    // 0.133r of center, inside the 0.15r bullseye.
    var by = cy + tiltY * r / 3f
    val dist = sqrt((bx - cx) * (bx - cx) + (by - cy) * (by - cy))
    // The bubble center may go no farther than 24 px inside the rim.
    val maxDist = r - 24f
    // Past that limit the offset is scaled back along the same direction. For r = 200 and tilt (3,
    // 4): offset (200, 266.7), distance 333.3, k = 176 / 333.3 ≈ 0.528, giving (105.6, 140.8).
    if (dist > maxDist) {
        val k = maxDist / dist
        bx = cx + (bx - cx) * k
        by = cy + (by - cy) * k
    }

    // Level wins over close, matching the status text order.
    val bubbleColor = when { isLevel -> ReadyColor; isClose -> WarningColor; else -> DangerColor }
    // Halo, bubble and highlight use fixed pixel radii (32, 18, 8), so they do not scale with the
    // canvas.
    drawCircle(color = bubbleColor.copy(alpha = 0.2f), radius = 32f, center = Offset(bx, by))
    drawCircle(color = bubbleColor, radius = 18f, center = Offset(bx, by))
    drawCircle(color = Color.White.copy(alpha = 0.3f), radius = 8f, center = Offset(bx - 4f, by - 4f))
}
