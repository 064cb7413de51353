/*
 * Renders the guided thrust-alignment capture screen from the view model's state flow and draws
 * its canvas diagrams. On entry it restarts the workflow, then shows only a level-baseline gate
 * until levelBaselineSet is true. After that it shows step progress, the wheel to place the phone
 * on, a live bubble level and camber readout, and arm/disarm controls that call the view model.
 * The set of measured wheels is rebuilt on every recomposition from the steps before
 * currentStepIndex and drives both the drift-check text and the tire colours. When finalResult
 * becomes non-null the screen navigates to results, and a positive change of captureTick fires a
 * long-press haptic.
 */
package com.jaltaren.align.presentation

import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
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
import com.jaltaren.align.domain.WheelPosition

// Diagram colours
private val CarBodyColor = Color(0xFF2A2A2A)
private val CarStrokeColor = Color(0xFF555555)
private val TireInactive = Color(0xFF505050)
private val TireActive = Color(0xFF66BB6A)
private val TireDone = Color(0xFF90CAF9)
private val WindshieldColor = Color(0xFF37474F)
private val ReadyColor = Color(0xFF66BB6A)
private val WarningColor = Color(0xFFFFB74D)
private val DangerColor = Color(0xFFEF5350)
private val LabelDim = Color(0xFF9E9E9E)

/**
 * Stateless apart from the view model: every value shown is derived from uiState and the workflow
 * on each recomposition, and every button only calls a view model method or the NavController.
 */
@Composable
fun ThrustAlignScreen(
    navController: NavController,
    viewModel: AlignmentViewModel
) {
    // Collection runs only while the lifecycle is at least STARTED, and each new uiState emission
    // recomposes the whole screen, including the derived sets and flags below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val workflow = viewModel.workflow
    val currentStep = uiState.currentStepIndex
    val totalSteps = workflow.steps.size

    val textMeasurer = rememberTextMeasurer()

    // Positions already captured before the current step
    val completedSteps = mutableSetOf<WheelPosition>()
    // coerceAtMost keeps the loop inside the step list once the index passes the end. For example,
    // currentStep 3 scans indices 0 to 2, and an index of 7 with 5 steps scans only 0 to 4.
    for (i in 0 until currentStep.coerceAtMost(totalSteps)) {
        val step = workflow.steps[i]
        if (step is AlignmentStep.PlaceWheel) completedSteps.add(step.position)
    }
    // The safe cast yields null for a non-PlaceWheel step or for no step at all, and a null
    // currentPosition leaves every tire unhighlighted in the wheel indicator.
    val currentPlaceStep = workflow.getNextStep(currentStep) as? AlignmentStep.PlaceWheel
    val currentPosition = currentPlaceStep?.position

    // Always restart fresh when entering this screen
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the screen enters composition, not on
        // recomposition, so returning to the screen discards earlier captures.
        viewModel.restartWorkflow()
    }

    // Navigate to results when complete
    LaunchedEffect(uiState.finalResult) {
        // Reads the current flow value rather than the captured snapshot. popUpTo with inclusive
        // false removes everything above home from the back stack, so Back from results lands on
        // home, not here.
        if (viewModel.uiState.value.finalResult != null) {
            navController.navigate("results") {
                popUpTo("home") { inclusive = false }
            }
        }
    }

    // Haptic feedback on snapshot capture
    val haptic = LocalHapticFeedback.current
    LaunchedEffect(uiState.captureTick) {
        // The positive check stops the first composition, where the tick is still 0, from
        // vibrating. After that, every change of captureTick produces one pulse.
        if (uiState.captureTick > 0) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }

    // Derived bubble-level state
    val tiltMag = kotlin.math.sqrt(uiState.tiltX * uiState.tiltX + uiState.tiltY * uiState.tiltY)
    // The thresholds are in the same units as tiltX and tiltY. For example, tilt (0.3, 0.2) gives
    // a magnitude of 0.36, which counts as level. Tilt (1.0, 1.0) gives 1.41, which is close but
    // not level. These two flags drive both the status text and the bubble colour.
    val bubbleLevel = tiltMag < 0.4f
    val bubbleClose = tiltMag < 1.5f

    // The column scrolls so the gate and the capture layout still fit on short screens, and the
    // padding applies inside the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
            Text(
                text = "Toe Camber Align - 5-Point",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(4.dp))

            // BUBBLE LEVEL GATE - must zero level before any capture
            if (!uiState.levelBaselineSet) {
                Text(
                    "Set Level Baseline",
                    style = MaterialTheme.typography.headlineSmall
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "This mode requires a phone holder/adapter that mounts to the wheel. " +
                        "Place the adapter + phone flat on a level surface, then tap SET ZERO LEVEL.",
                    color = LabelDim,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "No holder? Use Manual Align from the home screen instead.",
                    color = Color(0xFF90CAF9),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                // The ground diagram shows how to lay the phone for zeroing, and the live bubble
                // below lets the user watch it settle before tapping.
                Canvas(Modifier.size(140.dp).align(Alignment.CenterHorizontally)) {
                    drawPhoneOnGroundDiagram(textMeasurer)
                }
                Spacer(Modifier.height(8.dp))
                Canvas(Modifier.size(170.dp).align(Alignment.CenterHorizontally)) {
                    drawEnhancedBubbleLevel(uiState.tiltX, uiState.tiltY, bubbleLevel, bubbleClose)
                }
                Spacer(Modifier.height(8.dp))
                // The gate clears only when uiState later reports levelBaselineSet; tapping alone
                // changes nothing on this screen until that state arrives.
                Button(
                    onClick = { viewModel.zeroBubbleLevel() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Set Zero Level") }
                Spacer(Modifier.height(4.dp))
                Button(
                    onClick = { navController.popBackStack() }
                ) { Text("Cancel") }
                // Returning from the Column lambda skips all content below, so progress, the
                // placement diagrams and the capture controls are composed only once a baseline
                // exists.
                return@Column
            }

            // Progress is the count of finished steps over the total. For example, step index 2 of
            // 5 shows 0.4, and the coercion pins any index past the end at a full bar.
            LinearProgressIndicator(
                progress = { (currentStep.toFloat() / totalSteps).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth()
            )

            // The display is 1-based and capped, so a finished workflow with index 5 of 5 reads
            // "Step 5 of 5" rather than 6.
            Text("Step ${(currentStep + 1).coerceAtMost(totalSteps)} of $totalSteps")

            // SENSOR_STATUS_ACCURACY_HIGH is the highest accuracy constant, so the warning appears
            // for low, medium or unreliable accuracy, and only when the magnetometer is in use.
            if (uiState.usesMagnetometer && uiState.sensorAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "⚠ Magnetic interference — move away from metal or figure-8 the phone to recalibrate.",
                    color = DangerColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // This is the same step as currentPlaceStep. Steps that are not PlaceWheel show no
            // placement heading.
            val nextStep = workflow.getNextStep(currentStep)
            if (nextStep is AlignmentStep.PlaceWheel) {
                Spacer(Modifier.height(4.dp))
                Text("Place on ${nextStep.position.label}", style = MaterialTheme.typography.headlineSmall)
                // A position already in completedSteps means the workflow returns to a wheel
                // measured earlier, so this reading is labelled as a drift check.
                if (nextStep.position in completedSteps) {
                    Text(
                        "Drift check — re-reading ${nextStep.position.label}",
                        color = WarningColor,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            Spacer(Modifier.height(6.dp))

            // ───────────── clean positioning-diagram strip ─────────────
            // Side-by-side: (left) wheel-position indicator + (right) phone-on-tire diagram
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both diagrams use the same fixed size, so the u = width/10 unit inside each
                // drawing resolves to the same scale.
                Canvas(modifier = Modifier.size(140.dp)) {
                    drawWheelIndicator(currentPosition, completedSteps, textMeasurer)
                }
                Spacer(Modifier.width(8.dp))
                Canvas(modifier = Modifier.size(140.dp)) {
                    drawPositioningDiagram(textMeasurer)
                }
            }

            Spacer(Modifier.height(8.dp))

            // ───────────── enhanced camber bubble (wheel-check indicator) ─────────────
            Canvas(modifier = Modifier.size(170.dp).align(Alignment.CenterHorizontally)) {
                drawEnhancedBubbleLevel(uiState.tiltX, uiState.tiltY, bubbleLevel, bubbleClose)
            }

            Spacer(Modifier.height(4.dp))

            // Status text
            Text(
                text = when {
                    // Order matters: instability overrides the level state, so a level but moving
                    // phone still reads "Hold still". The colour branch below mirrors the same
                    // order.
                    !uiState.isStable -> "Hold still…"
                    bubbleLevel -> "LEVEL — Ready to record"
                    bubbleClose -> "Almost level — hold steady"
                    else -> "Tilted — adjust position"
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = when {
                    !uiState.isStable -> WarningColor
                    bubbleLevel -> ReadyColor
                    bubbleClose -> WarningColor
                    else -> DangerColor
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )

            // String.format uses the default locale, so the decimal separator may be a comma on
            // some devices.
            Text(
                text = "Camber: ${"%.2f".format(uiState.liveCamber)}°",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = LabelDim,
                style = MaterialTheme.typography.bodySmall
            )
            // An error message takes precedence over the last-capture spread. A spread of 0 or
            // less hides that line entirely.
            if (uiState.captureError != null) {
                Text(
                    text = uiState.captureError!!,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = DangerColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (uiState.lastSigmaDeg > 0f) {
                Text(
                    text = "Last capture ±${"%.2f".format(uiState.lastSigmaDeg)}°",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = LabelDim,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(Modifier.height(8.dp))

            // With the workflow complete, the capture controls disappear, and navigation to
            // results is driven by finalResult instead.
            if (!uiState.isComplete) {
                // While armed, capture is automatic and progress comes from the view model. The
                // text only reflects stability, and disarming is the sole control here.
                if (uiState.armed) {
                    LinearProgressIndicator(
                        progress = { uiState.captureProgress },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = if (uiState.isStable) "Capturing… keep holding" else "Hold still…",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = if (uiState.isStable) ReadyColor else WarningColor,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(6.dp))
                    OutlinedButton(
                        onClick = { viewModel.disarmCapture() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Disarm / hold ready") }
                } else {
                    // Arming passes the thrust capture mode, and the actual capture starts from
                    // the view model once it decides the phone is ready.
                    Button(
                        onClick = { viewModel.armCapture(CaptureMode.THRUST) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Set Ready (auto-capture)") }
                }
            }

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // At the first step, Back leaves the screen instead of stepping back, because
                // there is no earlier step to return to.
                Button(
                    onClick = {
                        if (currentStep > 0) viewModel.previousStep() else navController.popBackStack()
                    }
                ) { Text("Back") }

                Spacer(Modifier.weight(1f))

                // Re-zero sets a new level baseline mid-workflow without leaving the capture
                // layout.
                Button(
                    onClick = { viewModel.zeroBubbleLevel() }
                ) { Text("Re-zero") }
                Spacer(Modifier.width(8.dp))

                // Restart calls the same method as the entry effect, so it returns to the first
                // step.
                Button(
                    onClick = { viewModel.restartWorkflow() }
                ) { Text("Restart") }
            }
        }
}

// ══════════════════════════════════════════════════════════════
// DRAWING FUNCTIONS
// ══════════════════════════════════════════════════════════════

/**
 * Top-down car outline with four tires: the tire to measure next is
 * highlighted with a glow, already measured tires use the done colour.
 */
private fun DrawScope.drawWheelIndicator(
    currentPosition: WheelPosition?,
    completedSteps: Set<WheelPosition>,
    textMeasurer: TextMeasurer
) {
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val cy = h / 2f
    // Every dimension is a multiple of u, a tenth of the canvas width, so the drawing scales with
    // the canvas. For example, with a width of 400 px, u is 40 and the body is 136 by 220 px.
    val u = w / 10f

    // ── Car body ──
    val bodyW = u * 3.4f
    val bodyH = u * 5.5f
    val bodyL = cx - bodyW / 2f
    val bodyT = cy - bodyH / 2f
    drawRoundRect(CarBodyColor, Offset(bodyL, bodyT), Size(bodyW, bodyH), CornerRadius(u * 0.5f))
    drawRoundRect(CarStrokeColor, Offset(bodyL, bodyT), Size(bodyW, bodyH), CornerRadius(u * 0.5f), style = Stroke(2f))

    // ── Windshield and rear window ──
    val glassW = u * 2.1f
    val windshieldH = u * 0.8f
    val glassRadius = CornerRadius(u * 0.15f)
    drawRoundRect(WindshieldColor, Offset(cx - glassW / 2f, cy - u * 1.8f), Size(glassW, windshieldH), glassRadius)
    drawRoundRect(WindshieldColor, Offset(cx - glassW * 0.4f, cy + u * 1.2f), Size(glassW * 0.8f, u * 0.6f), glassRadius)

    // ── Tires ──
    val tireW = u * 0.8f
    val tireH = u * 1.4f
    // Puts each tire centre just outside the body edge with a 0.15u gap. With u = 40, the offset
    // is 68 + 16 + 6 = 90, so the tire's inner edge sits 6 px beyond the body.
    val tireOffsetX = bodyW / 2f + tireW / 2f + u * 0.15f
    val axleOffsetY = u * 1.6f
    val frontY = cy - axleOffsetY
    val rearY = cy + axleOffsetY
    val leftX = cx - tireOffsetX
    val rightX = cx + tireOffsetX

    // Front tires are drawn above the centre, so the front of the car points up on the canvas.
    // Colour and glow are computed per position from the same current and completed inputs.
    drawTire(leftX, frontY, tireW, tireH,
        tireColor(currentPosition, completedSteps, WheelPosition.FL), tireGlow(currentPosition, WheelPosition.FL))
    drawTire(rightX, frontY, tireW, tireH,
        tireColor(currentPosition, completedSteps, WheelPosition.FR), tireGlow(currentPosition, WheelPosition.FR))
    drawTire(leftX, rearY, tireW, tireH,
        tireColor(currentPosition, completedSteps, WheelPosition.RL), tireGlow(currentPosition, WheelPosition.RL))
    drawTire(rightX, rearY, tireW, tireH,
        tireColor(currentPosition, completedSteps, WheelPosition.RR), tireGlow(currentPosition, WheelPosition.RR))

    // ── Axles ──
    val axleStartX = leftX + tireW / 2f
    val axleEndX = rightX - tireW / 2f
    drawLine(CarStrokeColor, Offset(axleStartX, frontY), Offset(axleEndX, frontY), strokeWidth = 2f)
    drawLine(CarStrokeColor, Offset(axleStartX, rearY), Offset(axleEndX, rearY), strokeWidth = 2f)
}

/**
 * Shown during the "Set Level Baseline" phase.
 * Instructs the mechanic to place the wheel-mounted phone adapter on a level surface.
 * Side view of the phone lying screen-up on flat ground.
 */
private fun DrawScope.drawPhoneOnGroundDiagram(textMeasurer: TextMeasurer) {
    val w = size.width
    val h = size.height
    val u = w / 10f
    val cx = w / 2f
    // The ground sits at 60% of the height, which leaves room above for the arrow and label and
    // below for the bracket and caption.
    val groundY = h * 0.60f

    // ── Ground plane (side view) ──
    val groundLeft = u * 0.5f
    val groundRight = w - u * 0.5f
    drawLine(CarStrokeColor, Offset(groundLeft, groundY), Offset(groundRight, groundY), strokeWidth = 2f)

    // ── Phone / adapter body (side view) ──
    val phoneW = u * 7f
    val phoneL = cx - phoneW / 2f
    // The phone's top is half a unit above the ground and its height is half a unit, so its bottom
    // edge rests exactly on the ground line.
    val phoneT = groundY - u * 0.5f
    val phoneH = u * 0.5f
    drawRoundRect(Color(0xFF90CAF9), Offset(phoneL, phoneT), Size(phoneW, phoneH), cornerRadius = CornerRadius(u * 0.1f))
    drawRoundRect(Color(0xFF64B5F6), Offset(phoneL, phoneT), Size(phoneW, phoneH), cornerRadius = CornerRadius(u * 0.1f), style = Stroke(1.5f))

    // Arrow pointing up = screen toward sky
    val arrowTop = phoneT - u * 1.2f
    val arrowX = cx
    drawLine(Color(0xFF64B5F6), Offset(arrowX, phoneT - u * 0.1f), Offset(arrowX, arrowTop), strokeWidth = 2f)
    val arrowHead = Path().apply {
        moveTo(arrowX, arrowTop)
        lineTo(arrowX - u * 0.2f, arrowTop + u * 0.3f)
        lineTo(arrowX + u * 0.2f, arrowTop + u * 0.3f)
        close()
    }
    drawPath(arrowHead, Color(0xFF64B5F6))

    // "Screen up" label
    val upStyle = TextStyle(color = Color(0xFF64B5F6), fontSize = 9.sp)
    // The text is measured first so it can be centred on cx by subtracting half its width. The
    // same pattern centres the ground caption below.
    val upMeasured = textMeasurer.measure("Screen up", upStyle)
    drawText(textMeasurer, "Screen up", Offset(cx - upMeasured.size.width / 2f, arrowTop - u * 0.6f), upStyle)

    // ── TOP label with bracket and big arrow ──
    val bracketY = groundY + u * 0.6f
    // The bracket runs below the ground from just left of centre to the phone's right end, where
    // the arrowhead tip sits. It marks the phone's right side as its top.
    drawLine(WarningColor, Offset(cx - u * 0.5f, bracketY), Offset(phoneL + phoneW, bracketY), strokeWidth = 2.5f)
    // Arrow pointing right
    val rArrow = Path().apply {
        val ax = phoneL + phoneW
        moveTo(ax, bracketY)
        lineTo(ax - u * 0.3f, bracketY - u * 0.25f)
        lineTo(ax - u * 0.3f, bracketY + u * 0.25f)
        close()
    }
    drawPath(rArrow, WarningColor)
    val topStyle = TextStyle(color = WarningColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    drawText(textMeasurer, "TOP of phone →", Offset(phoneL, bracketY - u * 0.65f), topStyle)

    // Ground plane label
    val gStyle = TextStyle(color = LabelDim, fontSize = 9.sp)
    val gM = textMeasurer.measure("Flat surface", gStyle)
    drawText(textMeasurer, "Flat surface", Offset(cx - gM.size.width / 2f, bracketY + u * 0.5f), gStyle)
}

/**
 * Side view of a tire with a bumper and mount struts above it and the phone lying on the bumper,
 * with arrows showing that the phone's top must face the front of the car. Shapes are drawn back
 * to front, so later ones cover earlier ones.
 */
private fun DrawScope.drawPositioningDiagram(textMeasurer: TextMeasurer) {
    val w = size.width
    val h = size.height
    val u = w / 10f
    val cx = w * 0.50f
    val tireY = h * 0.55f
    val tireR = u * 3f

    // ── Tire ──
    drawCircle(Color(0xFF606060), tireR, Offset(cx, tireY))
    drawCircle(Color(0xFF333333), tireR, Offset(cx, tireY), style = Stroke(2f))
    drawCircle(Color(0xFF444444), tireR * 0.55f, Offset(cx, tireY))
    drawCircle(Color(0xFF555555), tireR * 0.55f, Offset(cx, tireY), style = Stroke(1.5f))
    drawCircle(Color(0xFF555555), tireR * 0.15f, Offset(cx, tireY))

    // ── Car bumper and axle mounts ──
    val carBodyColor = Color(0xFF78909C)
    val bumperW = u * 4f
    val bumperH = u * 0.35f
    // The bumper sits 0.8u above the tire's top. With a 140 px width, u is 14, tireR is 42 and the
    // bumper top is 53 px above the tire centre.
    val bumperT = tireY - tireR - u * 0.8f
    val bumperL = cx - bumperW / 2f
    val axleBehindY = tireY - tireR * 0.3f
    val axleW = u * 0.25f

    // The struts are drawn before the bumper so the bumper covers their top ends. They reach from
    // the bumper's bottom edge down to a point 0.3 tireR above the tire centre, where the axle
    // dots are placed.
    drawRoundRect(carBodyColor, Offset(bumperL, bumperT + bumperH), Size(axleW, axleBehindY - bumperT - bumperH), CornerRadius(2f))
    drawRoundRect(carBodyColor, Offset(bumperL + bumperW - axleW, bumperT + bumperH), Size(axleW, axleBehindY - bumperT - bumperH), CornerRadius(2f))

    val axleDotX1 = bumperL + axleW / 2f
    val axleDotX2 = bumperL + bumperW - axleW / 2f
    drawCircle(WarningColor, 3f, Offset(axleDotX1, axleBehindY))
    drawCircle(WarningColor, 3f, Offset(axleDotX2, axleBehindY))

    drawRoundRect(carBodyColor, Offset(bumperL, bumperT), Size(bumperW, bumperH), CornerRadius(3f))
    drawRoundRect(Color(0xFF546E7A), Offset(bumperL, bumperT), Size(bumperW, bumperH), CornerRadius(3f), style = Stroke(1.5f))

    // ── Phone ──
    val phoneW = u * 3.2f
    val phoneH = u * 0.4f
    val phoneL = cx - phoneW / 2f
    // The phone floats 0.1u above the bumper, so the outlines of the two shapes do not overlap.
    val phoneT = bumperT - phoneH - u * 0.1f

    drawRoundRect(Color(0xFF90CAF9), Offset(phoneL, phoneT), Size(phoneW, phoneH), CornerRadius(u * 0.08f))
    drawRoundRect(Color(0xFF64B5F6), Offset(phoneL, phoneT), Size(phoneW, phoneH), CornerRadius(u * 0.08f), style = Stroke(1.5f))

    // ── Direction arrow and labels above the phone ──
    val arrowY = phoneT - u * 0.8f
    drawLine(WarningColor, Offset(phoneL, arrowY), Offset(phoneL + phoneW, arrowY), strokeWidth = 2f)
    val rightArrow = Path().apply {
        moveTo(phoneL + phoneW, arrowY)
        lineTo(phoneL + phoneW - u * 0.3f, arrowY - u * 0.25f)
        lineTo(phoneL + phoneW - u * 0.3f, arrowY + u * 0.25f)
        close()
    }
    drawPath(rightArrow, WarningColor)
    val lblH = 8.sp
    val lblStyle = TextStyle(color = WarningColor, fontSize = lblH, fontWeight = FontWeight.Bold)
    // Both labels share the single arrow, with "Top of phone" stacked a further 0.6u above "Front
    // of car", which ties the two directions together.
    drawText(textMeasurer, "Front of car →", Offset(phoneL, arrowY - u * 0.6f), lblStyle)
    drawText(textMeasurer, "Top of phone →", Offset(phoneL, arrowY - u * 1.2f),
        TextStyle(color = Color(0xFF90CAF9), fontSize = 8.sp, fontWeight = FontWeight.Bold))

    // ── "Tire" label below ──
    val tLbl = textMeasurer.measure("Tire", TextStyle(color = LabelDim, fontSize = 9.sp))
    drawText(textMeasurer, "Tire",
        Offset(cx - tLbl.size.width / 2f, tireY + tireR + u * 0.3f),
        TextStyle(color = LabelDim, fontSize = 9.sp))

    // ── Ground (dashed) ──
    val groundY = h * 0.93f
    // The dash pattern is 0.3u on and 0.2u off, so the dashes scale with the canvas like the rest
    // of the drawing.
    drawLine(
        Color(0xFF444444),
        Offset(u * 0.5f, groundY),
        Offset(w - u * 0.5f, groundY),
        strokeWidth = 1.5f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(u * 0.3f, u * 0.2f))
    )
}

/**
 * Circular bubble level — pure canvas, no Material Card wrapper.
 * Red outer, yellow middle and green inner zones; the bubble is kept
 * inside the outer zone and coloured by how level the phone is.
 */
private fun DrawScope.drawEnhancedBubbleLevel(tiltX: Float, tiltY: Float, isLevel: Boolean, isClose: Boolean) {
    val cx = size.width / 2f
    val cy = size.height / 2f
    // The smaller canvas dimension sets the radius, so the level stays circular even on a
    // non-square canvas.
    val radius = kotlin.math.min(size.width, size.height) / 2f

    // Background circle (dark)
    drawCircle(Color(0xFF1A1A1A), radius, Offset(cx, cy))

    // Concentric level zones: outer, mid, inner
    val outerR = radius * 0.95f
    val midR = radius * 0.45f
    val innerR = radius * 0.15f

    // The zones are painted largest first, so each smaller disc covers the centre of the one
    // before, leaving visible rings.
    drawCircle(Color(0xFF2A1A1A), outerR, Offset(cx, cy))  // outer ring — red
    drawCircle(Color(0xFF2A2A1A), midR, Offset(cx, cy))   // mid ring — yellow
    drawCircle(Color(0xFF1A2A1A), innerR, Offset(cx, cy))  // inner ring — green

    // Ring borders
    drawCircle(DangerColor.copy(alpha = 0.3f), outerR, Offset(cx, cy), style = Stroke(1f))
    drawCircle(WarningColor.copy(alpha = 0.3f), midR, Offset(cx, cy), style = Stroke(1f))
    drawCircle(ReadyColor.copy(alpha = 0.5f), innerR, Offset(cx, cy), style = Stroke(1.5f))

    // Crosshair
    drawLine(Color.White.copy(alpha = 0.2f), Offset(cx, cy - radius), Offset(cx, cy + radius), 1f)
    drawLine(Color.White.copy(alpha = 0.2f), Offset(cx - radius, cy), Offset(cx + radius, cy), 1f)

    // Digital bubble
    val scale = radius / 3f
    // With a scale of radius/3, a tilt component of 3 reaches the rim before clamping. For
    // example, a radius of 200 px gives about 66.7 px per unit, so a tiltX of 1.5 moves the bubble
    // 100 px right.
    var bubbleX = cx + tiltX * scale
    var bubbleY = cy + tiltY * scale

    val dx = bubbleX - cx
    val dy = bubbleY - cy
    val dist = kotlin.math.sqrt(dx * dx + dy * dy)
    // Offsets farther than radius−24 px are scaled back along the same direction, which keeps the
    // 18 px bubble body 6 px inside the rim. For example, tilt (6, 0) at radius 200 gives a
    // distance of 400, a ratio of 0.44 and a final position of cx+176. A zero distance never
    // enters this branch.
    val maxDist = radius - 24f
    if (dist > maxDist) {
        val ratio = maxDist / dist
        bubbleX = cx + dx * ratio
        bubbleY = cy + dy * ratio
    }

    // The colour comes from the caller's level flags, not from the clamped distance, so it matches
    // the status text even when the bubble is pinned at the rim.
    val bubbleColor = when {
        isLevel -> ReadyColor
        isClose -> WarningColor
        else -> DangerColor
    }

    // Glow on bubble
    drawCircle(bubbleColor.copy(alpha = 0.2f), radius = 32f, center = Offset(bubbleX, bubbleY))
    drawCircle(bubbleColor, radius = 18f, center = Offset(bubbleX, bubbleY))
    // The small white disc is shifted up and to the left to give the bubble a highlight.
    drawCircle(Color.White.copy(alpha = 0.3f), radius = 8f, center = Offset(bubbleX - 4f, bubbleY - 4f))
}

// ── Helpers ──

/** Returns the fill color for a tire indicator: active, already captured or inactive. */
private fun tireColor(currentPosition: WheelPosition?, completedSteps: Set<WheelPosition>, position: WheelPosition): Color =
    when {
        // The current position is tested first, so a wheel revisited for a drift check shows as
        // active rather than done.
        position == currentPosition -> TireActive
        position in completedSteps -> TireDone
        else -> TireInactive
    }

/** Returns the glow stroke width for a tire; only the active position glows. */
private fun tireGlow(currentPosition: WheelPosition?, position: WheelPosition): Float =
    when {
        // A null currentPosition never matches, so no tire glows when the next step is not a
        // placement.
        position == currentPosition -> 3f
        else -> 0f
    }

/** Draws one tire centred at (cx, cy), with a glow outline when glowR is positive. */
private fun DrawScope.drawTire(cx: Float, cy: Float, tw: Float, th: Float, color: Color, glowR: Float) {
    // The corner radius is a fifth of the tire width, so the rounding scales with the tire.
    val radius = CornerRadius(tw * 0.2f)
    // The glow outline is grown by 2 px on each side and stroked at glowR with half alpha. With a
    // glowR of 3, the stroke straddles that outline and reaches 3.5 px beyond the tire.
    if (glowR > 0f) {
        // Solid tire body
        drawRoundRect(color, Offset(cx - tw / 2f, cy - th / 2f), Size(tw, th), radius)
        // Semi-transparent outline around the active tire
        drawRoundRect(color, Offset(cx - tw / 2f - 2f, cy - th / 2f - 2f), Size(tw + 4f, th + 4f), radius, style = Stroke(glowR), alpha = 0.5f)
    } else {
        // Inactive / done — solid fill
        drawRoundRect(color, Offset(cx - tw / 2f, cy - th / 2f), Size(tw, th), radius)
    }
}
