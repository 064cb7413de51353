/*
 * Renders the alignment results as one scrolling Compose screen. It reads the view model's UI
 * state, shows any drift warnings, and shows camber, toe and thrust gauges for the four corners
 * when an alignment result exists. It shows caster gauges when a caster result exists, and buttons
 * to restart, export or go back. Every reading goes through GaugeBar, which picks a bar colour
 * from the absolute value and draws a line gauge with drawLineGauge. The two suspension diagrams
 * are fixed drawings built from the shared tire and spring helpers and scaled to their canvas. A
 * LaunchedEffect tries to save the session whenever either result changes and at least one is
 * present.
 */
package com.jaltaren.align.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.jaltaren.align.core.math.AlignmentCalculator
import kotlinx.coroutines.launch
import kotlin.math.abs

// Tolerance thresholds
private const val CAMBER_GOOD = 1.0f
/**
 * Each metric has a good limit, a bad limit and a gauge half-width. GaugeBar compares the absolute
 * value with the first two, and drawLineGauge spans -range to +range. The yellow band only sits
 * between green and red when good is at most bad.
 */
private const val CAMBER_BAD = 2.0f
/**
 * With a half-width of 4, the bad limit of 2 lands at a quarter of the gauge width from each end:
 * xAt(-2) = (2 / 8) * w = 0.25w.
 */
private const val CAMBER_RANGE = 4f

private const val TOE_GOOD = 0.15f
private const val TOE_BAD = 0.3f
/**
 * Toe gauge spans -0.6 to 0.6, so the good limit 0.15 maps to (0.75 / 1.2) * w = 0.625w on the
 * right side.
 */
private const val TOE_RANGE = 0.6f

private const val THRUST_GOOD = 0.1f
private const val THRUST_BAD = 0.2f
/**
 * Thrust green band runs from xAt(-0.1) = 0.4w to xAt(0.1) = 0.6w.
 */
private const val THRUST_RANGE = 0.5f

// Gauge bar colors
private val BarGreen = Color(0xFF4CAF50)
/**
 * GaugeBar decides its text colour by comparing the chosen colour with this exact value, so the
 * bar and that check must use the same constant.
 */
private val BarYellow = Color(0xFFFFEB3B)
private val BarRed = Color(0xFFF44336)

/**
 * Used for captions, the front and rear markers and the no-results message.
 */
private val LabelColor = Color(0xFF9E9E9E)
private val DarkCard = Color(0xFF1E1E1E)
private val SuspensionColor = Color(0xFF607D8B)
private val SpringColor = Color(0xFF78909C)
private val WheelColor = Color(0xFF757575)
private val TieRodColor = Color(0xFF90A4AE)

/**
 * Each section appears on its own terms: alignment gauges need finalResult, caster gauges need
 * casterResult, and the placeholder appears only when both are null. Camber bars also need
 * resultHasCamber, and toe and thrust bars need resultHasToe.
 */
@Composable
fun ResultsScreen(
    navController: NavController,
    viewModel: AlignmentViewModel
) {
    // Collection runs only while the lifecycle is at least STARTED, and each new state triggers
    // recomposition.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // These locals are snapshots of the current composition; the button lambdas below capture
    // them, so they act on the values from the latest recomposition.
    val finalResult = uiState.finalResult
    val casterResult = uiState.casterResult

    // Save session when results are available
    LaunchedEffect(finalResult, casterResult) {
        // The effect is keyed on both results, so it runs on first composition and again whenever
        // either one changes. Exceptions from saveSession are swallowed, so a failed save leaves
        // the screen as it is.
        try {
            if (finalResult != null || casterResult != null) {
                viewModel.saveSession()
            }
        } catch (e: Exception) {
            // Save failures are ignored
        }
    }

    // verticalScroll comes before padding, so the 10dp padding sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(10.dp)
    ) {
        Text(
            "Alignment Results",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(modifier = Modifier.height(4.dp))

        // Drift warning
        if (uiState.driftWarnings.isNotEmpty()) {
            // One dark card lists every drift warning string, one line per warning, under a single
            // heading.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(6.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF3E2723))
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text("⚠ IMU Drift Detected", color = Color(0xFFFFB74D), style = MaterialTheme.typography.labelMedium)
                    uiState.driftWarnings.forEach { w ->
                        Text(w, color = Color(0xFFFFCC80), fontSize = 11.sp)
                    }
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
        }

        // Gauge layout
        if (finalResult != null) {
            // Front corners
            Row(modifier = Modifier.fillMaxWidth()) {
                // Each corner row splits into three equal-weight columns: left gauge, diagram,
                // right gauge.
                Column(modifier = Modifier.weight(1f)) {
                    CornerLabel("Left Front")
                    if (uiState.resultHasCamber) {
                        GaugeBar("Camber", finalResult.flCamber, CAMBER_GOOD, CAMBER_BAD, CAMBER_RANGE)
                    }
                }
                // The diagram reads its size from this 80dp canvas, so changing the height or
                // weight rescales it.
                Canvas(modifier = Modifier.weight(1f).height(80.dp)) {
                    drawFrontSuspension()
                }
                Column(modifier = Modifier.weight(1f)) {
                    CornerLabel("Right Front")
                    if (uiState.resultHasCamber) {
                        GaugeBar("Camber", finalResult.frCamber, CAMBER_GOOD, CAMBER_BAD, CAMBER_RANGE)
                    }
                }
            }

            Spacer(modifier = Modifier.height(2.dp))
            Text("▼ Front", color = LabelColor, fontSize = 11.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(2.dp))
            // Total toe is a single full-width bar under the corner row rather than one bar per
            // wheel.
            if (uiState.resultHasToe) {
                GaugeBar("Total Toe", finalResult.frontTotalToe, TOE_GOOD, TOE_BAD, TOE_RANGE)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Rear corners
            Row(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    CornerLabel("Left Rear")
                    if (uiState.resultHasCamber) {
                        GaugeBar("Camber", finalResult.rlCamber, CAMBER_GOOD, CAMBER_BAD, CAMBER_RANGE)
                    }
                }
                Canvas(modifier = Modifier.weight(1f).height(80.dp)) {
                    drawRearSuspension()
                }
                Column(modifier = Modifier.weight(1f)) {
                    CornerLabel("Right Rear")
                    if (uiState.resultHasCamber) {
                        GaugeBar("Camber", finalResult.rrCamber, CAMBER_GOOD, CAMBER_BAD, CAMBER_RANGE)
                    }
                }
            }

            Spacer(modifier = Modifier.height(2.dp))
            Text("▼ Rear", color = LabelColor, fontSize = 11.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(2.dp))
            if (uiState.resultHasToe) {
                GaugeBar("Total Toe", finalResult.rearTotalToe, TOE_GOOD, TOE_BAD, TOE_RANGE)
            }

            Spacer(modifier = Modifier.height(6.dp))

            // Thrust angle
            if (uiState.resultHasToe) {
                // Thrust uses the toe flag, so it is hidden whenever toe data is absent.
                GaugeBar("Thrust Angle", finalResult.thrustAngle, THRUST_GOOD, THRUST_BAD, THRUST_RANGE)
            }
        }

        // Caster results
        if (casterResult != null) {
            Spacer(modifier = Modifier.height(12.dp))
            CornerLabel("Caster Sweep")

            // Caster limits are inline. Colour uses the absolute value, so 5 is green, 10 is
            // yellow and 13 is red, and the gauge spans -15 to 15.
            GaugeBar("Caster Angle", casterResult.casterAngle, 8.0f, 12.0f, 15.0f)
            Spacer(modifier = Modifier.height(2.dp))
            // Asymmetry of 0.4 is green, 0.8 is yellow, and 1.5 is red because it exceeds 1.0.
            GaugeBar("Steer Asymmetry", casterResult.steerAsymmetry, 0.5f, 1.0f, 2.0f)
            Spacer(modifier = Modifier.height(2.dp))
            GaugeBar("Camber (straight)", casterResult.camberStraight, CAMBER_GOOD, CAMBER_BAD, CAMBER_RANGE)
        }

        if (finalResult == null && casterResult == null) {
            Text("No results available. Complete a workflow first.", color = LabelColor)
        }

        // The Send to Garage and Share Results buttons below are disabled when neither result
        // exists. Their work runs in rememberCoroutineScope, which is cancelled when this screen
        // leaves composition.
        Spacer(modifier = Modifier.height(10.dp))

        // Restart button — reset state, then navigate
        Button(
            onClick = {
                val route = when {
                    // A caster-only session returns to "caster", a session with a manual step
                    // index above 0 goes to "manual", and everything else goes to "thrust". The
                    // route is chosen before restartWorkflow, so it reflects the finished session
                    // rather than the reset state.
                    casterResult != null && finalResult == null -> "caster"
                    uiState.manualStepIndex > 0 -> "manual"
                    else -> "thrust"
                }
                viewModel.restartWorkflow()
                navController.navigate(route) {
                    // Everything above "home" is popped, but home stays, so Back from the
                    // restarted workflow lands on home.
                    popUpTo("home") { inclusive = false }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Restart") }

        // Send to Garage button
        Button(
            onClick = { coroutineScope.launch { sendResultsToGarage(context, finalResult, casterResult, viewModel) } },
            enabled = finalResult != null || casterResult != null,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Send to Garage") }

        // Share Results button
        Button(
            onClick = { coroutineScope.launch { shareResults(context, finalResult, casterResult, viewModel) } },
            enabled = finalResult != null || casterResult != null,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Share Results") }

        // Home calls popBackStack, so it returns to whichever entry is below this screen rather
        // than navigating to the "home" route.
        Spacer(modifier = Modifier.height(6.dp))

        // Back to the previous screen
        Button(
            onClick = { navController.popBackStack() }
        ) { Text("Home") }
    }
}

/**
 * Bold white centred heading used for each corner and for the caster section.
 */
@Composable
private fun CornerLabel(text: String) {
    Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}

/**
 * Thresholds are inclusive. For example, camber -1.5 has abs 1.5, which is above 1.0 and at most
 * 2.0, so it is yellow with black text and shows "-1.50°".
 */
@Composable
private fun GaugeBar(label: String, value: Float, goodThreshold: Float, badThreshold: Float, range: Float) {
    // Only the colour uses the magnitude; the printed text and the gauge pointer keep the sign.
    val absValue = abs(value)
    val barColor = when {
        absValue <= goodThreshold -> BarGreen
        absValue <= badThreshold -> BarYellow
        else -> BarRed
    }
    val textColor = if (barColor == BarYellow) Color.Black else Color.White

    Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp)) {
        // Colored bar with value inside
        Box(
            modifier = Modifier.fillMaxWidth().height(28.dp).clip(RoundedCornerShape(4.dp)).background(barColor),
            contentAlignment = Alignment.Center
        ) {
            // String.format uses the default locale, so the decimal separator follows device
            // settings. The text shows the true value even when the pointer is pinned at a gauge
            // end.
            Text("%.2f".format(value) + "°", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(label, color = LabelColor, fontSize = 10.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)

        // Line gauge
        Canvas(modifier = Modifier.fillMaxWidth().height(16.dp).padding(horizontal = 2.dp, vertical = 0.dp)) {
            // Canvas and label row share 2dp horizontal padding, so the end labels line up with
            // the ends of the gauge line.
            drawLineGauge(value, goodThreshold, badThreshold, range)
        }

        // -range, 0 and +range labels under the gauge
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 0.dp)) {
            // Equal-weight spacers push "0" to the middle and the +range text to the right. With
            // one decimal, 0.6 prints as "0.6" and 15 as "15.0".
            Text("-${"%.1f".format(range)}°", color = Color(0xFF666666), fontSize = 8.sp)
            Spacer(modifier = Modifier.weight(1f))
            Text("0", color = Color(0xFF666666), fontSize = 8.sp, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.weight(1f))
            Text("+${"%.1f".format(range)}°", color = Color(0xFF666666), fontSize = 8.sp, textAlign = TextAlign.End)
        }

        Spacer(modifier = Modifier.height(4.dp))
    }
}

/**
 * Maps the interval -range..+range linearly onto the canvas width and draws coloured zones, a zero
 * tick and a pointer.
 */
private fun DrawScope.drawLineGauge(value: Float, goodThreshold: Float, badThreshold: Float, range: Float) {
    val w = size.width
    val cy = size.height / 2f

    // Example with w = 200 and range = 4: angle 1 gives (5 / 8) * 200 = 125. Angle -6 gives -50,
    // which is clamped to 0, so out-of-range values pin to the edge.
    fun xAt(angle: Float) = ((angle + range) / (2f * range) * w).coerceIn(0f, w)

    // Zone boundaries are mirrored around the centre because colouring is by magnitude.
    val goodLeft = xAt(-goodThreshold)
    val goodRight = xAt(goodThreshold)
    val badLeft = xAt(-badThreshold)
    val badRight = xAt(badThreshold)

    // Gauge line segments, red / yellow / green from the outside in
    drawLine(BarRed, Offset(0f, cy), Offset(badLeft, cy), 4f, cap = StrokeCap.Round)
    // Round caps extend each segment 2px past its ends, so draw order decides which colour wins at
    // every boundary.
    drawLine(BarRed, Offset(badRight, cy), Offset(w, cy), 4f, cap = StrokeCap.Round)
    // Yellow is drawn after red so it covers red's caps at the bad boundaries.
    drawLine(BarYellow, Offset(badLeft, cy), Offset(goodLeft, cy), 4f, cap = StrokeCap.Round)
    drawLine(BarYellow, Offset(goodRight, cy), Offset(badRight, cy), 4f, cap = StrokeCap.Round)
    // Green is drawn last, over the yellow caps, so the good band is never nibbled.
    drawLine(BarGreen, Offset(goodLeft, cy), Offset(goodRight, cy), 4f, cap = StrokeCap.Round)

    // Zero mark — vertical line above and below center
    drawLine(Color(0xFF888888), Offset(w / 2f, cy - 5f), Offset(w / 2f, cy + 5f), 1f)

    // Pointer at current value
    val px = xAt(value)
    // Triangle tip sits 7px above centre with an 8px-wide base 2px above centre. The stem below
    // runs to 5px under the line, matching the zero tick.
    val arrowPath = Path().apply {
        moveTo(px, cy - 7f)
        lineTo(px - 4f, cy - 2f)
        lineTo(px + 4f, cy - 2f)
        close()
    }
    drawPath(arrowPath, Color.White)
    drawLine(Color.White, Offset(px, cy - 2f), Offset(px, cy + 5f), 2f)
}

// ====================== Front suspension: double wishbone ======================
private fun DrawScope.drawFrontSuspension() {
    // Every coordinate is a fraction of the canvas size, so the diagram scales. The left wheel
    // centre is at 0.18w and the right is mirrored at 0.82w.
    val w = size.width
    val h = size.height
    val cx = w / 2f
    // For h = 80, the wheel centre is at y 44 and the tread height is 41.6.
    val wheelCy = h * 0.55f

    val treadW = w * 0.14f
    val treadH = h * 0.52f

    // Wheels
    val lWheelCx = w * 0.18f
    drawTireTread(lWheelCx, wheelCy, treadW, treadH)
    val rWheelCx = w - lWheelCx
    drawTireTread(rWheelCx, wheelCy, treadW, treadH)

    // UCA (upper control arm)
    val ucaLeftY = wheelCy - treadH * 0.25f
    // The same stroke width is reused for the lower arms.
    val ucaStroke = 2f
    // Upper arms leave the inner tread edge and rise 0.10h toward points 0.06w either side of
    // centre.
    drawLine(SuspensionColor,
        Offset(lWheelCx + treadW * 0.5f, ucaLeftY),
        Offset(cx - w * 0.06f, ucaLeftY - h * 0.10f), ucaStroke)
    drawLine(SuspensionColor,
        Offset(rWheelCx - treadW * 0.5f, ucaLeftY),
        Offset(cx + w * 0.06f, ucaLeftY - h * 0.10f), ucaStroke)

    // LCA (lower control arm)
    val lcaLeftY = wheelCy + treadH * 0.20f
    // Lower arms start 0.20 tread height below the wheel centre and drop slightly, by 0.05h,
    // toward the centre.
    drawLine(SuspensionColor,
        Offset(lWheelCx + treadW * 0.5f, lcaLeftY),
        Offset(cx - w * 0.05f, lcaLeftY + h * 0.05f), ucaStroke)
    drawLine(SuspensionColor,
        Offset(rWheelCx - treadW * 0.5f, lcaLeftY),
        Offset(cx + w * 0.05f, lcaLeftY + h * 0.05f), ucaStroke)

    // Coil springs rising from above the UCA to the chassis
    val springLeftX = cx - w * 0.10f
    val springRightX = cx + w * 0.10f
    val springCoils = 4
    val springTopY = ucaLeftY - h * 0.06f
    // y grows downward, so springBotY is above springTopY on screen. For h = 80: ucaLeftY 33.6,
    // springTopY 28.8 and springBotY 11.2, and the cross member is drawn at springBotY.
    val springBotY = ucaLeftY - h * 0.28f
    // The upper end of each spring leans 0.02w toward the centre.
    drawSpring(springLeftX, springTopY, springLeftX + w * 0.02f, springBotY, springCoils)
    drawSpring(springRightX, springTopY, springRightX - w * 0.02f, springBotY, springCoils)

    // Tie rod (steering link)
    val tieRodY = wheelCy + treadH * 0.05f
    // Tie-rod ends sit 0.4 tread width from each wheel centre, just inside the tread's inner edge,
    // marked by 3px circles.
    drawLine(TieRodColor,
        Offset(lWheelCx + treadW * 0.4f, tieRodY),
        Offset(rWheelCx - treadW * 0.4f, tieRodY), 2.5f)
    drawCircle(TieRodColor, 3f, Offset(lWheelCx + treadW * 0.4f, tieRodY))
    drawCircle(TieRodColor, 3f, Offset(rWheelCx - treadW * 0.4f, tieRodY))

    // Chassis cross member at the upper ends of the springs
    val crossMemberHalf = w * 0.16f
    // Cross member spans 0.16w either side of centre at the springs' upper ends.
    drawLine(SuspensionColor,
        Offset(cx - crossMemberHalf, springBotY),
        Offset(cx + crossMemberHalf, springBotY), 3f)

}

// ====================== Rear suspension: solid axle ======================
private fun DrawScope.drawRearSuspension() {
    // Wheel placement and tread size match the front diagram, so the two rows look aligned.
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val wheelCy = h * 0.55f

    val treadW = w * 0.14f
    val treadH = h * 0.52f

    // Wheels
    val lWheelCx = w * 0.18f
    drawTireTread(lWheelCx, wheelCy, treadW, treadH)
    val rWheelCx = w - lWheelCx
    drawTireTread(rWheelCx, wheelCy, treadW, treadH)

    // Links from the wheel centers toward the middle
    val linkY = wheelCy - h * 0.08f
    // Links run from each wheel centre up 0.08h to points 0.06w from the middle.
    drawLine(SuspensionColor,
        Offset(lWheelCx, wheelCy),
        Offset(cx - w * 0.06f, linkY), 2.5f)
    drawLine(SuspensionColor,
        Offset(rWheelCx, wheelCy),
        Offset(cx + w * 0.06f, linkY), 2.5f)

    // Springs from axle to chassis
    val leafSpringY = wheelCy - treadH * 0.10f
    // Springs run from just above the wheel centre up to springTopY, 0.36h above it, leaning 0.02w
    // inward.
    val springTopY = wheelCy - h * 0.36f
    val leafCoils = 4
    // Left spring
    drawSpring(cx - w * 0.12f, leafSpringY, cx - w * 0.10f, springTopY, leafCoils)
    // Right spring
    drawSpring(cx + w * 0.12f, leafSpringY, cx + w * 0.10f, springTopY, leafCoils)

    // Solid axle connecting wheels
    val shaftY = wheelCy + treadH * 0.10f
    // Axle spans both wheel centres 0.10 tread height below them. The rail above uses lWheelCx as
    // its half-width, so it spans cx - 0.18w to cx + 0.18w.
    drawLine(SuspensionColor,
        Offset(lWheelCx, shaftY),
        Offset(rWheelCx, shaftY), 3f)

    // Chassis rail at the upper ends of the springs
    drawLine(SuspensionColor,
        Offset(cx - lWheelCx, springTopY),
        Offset(cx + lWheelCx, springTopY), 3f)
}

// ====================== Shared tire tread drawing ======================

private fun DrawScope.drawTireTread(cx: Float, cy: Float, treadW: Float, treadH: Float) {
    // Corner radius is 15% of the tread width.
    val treadCorner = CornerRadius(treadW * 0.15f)
    // Dark fill first; the outline below uses the same rectangle so it traces the fill edge.
    drawRoundRect(
        Color(0xFF424242),
        Offset(cx - treadW / 2, cy - treadH / 2),
        Size(treadW, treadH),
        treadCorner
    )
    drawRoundRect(
        WheelColor,
        Offset(cx - treadW / 2, cy - treadH / 2),
        Size(treadW, treadH),
        treadCorner,
        style = Stroke(width = 2f)
    )
    val grooveColor = Color(0xFF333333)
    // Four grooves at 1/5 to 4/5 of the tread height, each inset 10% of the width on both sides.
    for (i in 1..4) {
        val gy = (cy - treadH / 2) + treadH * i / 5f
        drawLine(grooveColor,
            Offset(cx - treadW / 2 + treadW * 0.1f, gy),
            Offset(cx + treadW / 2 - treadW * 0.1f, gy), 1.5f)
    }
    // Side highlight lines sit 2px inside each edge and cover the middle 70% of the height.
    drawLine(Color(0xFF555555),
        Offset(cx - treadW / 2 + 2f, cy - treadH * 0.35f),
        Offset(cx - treadW / 2 + 2f, cy + treadH * 0.35f), 1f)
    drawLine(Color(0xFF555555),
        Offset(cx + treadW / 2 - 2f, cy - treadH * 0.35f),
        Offset(cx + treadW / 2 - 2f, cy + treadH * 0.35f), 1f)
}

// ====================== Shared spring drawing ======================

private fun DrawScope.drawSpring(x1: Float, y1: Float, x2: Float, y2: Float, coils: Int) {
    // A spring with coils = 4 gets 8 zig-zag points, spaced evenly along 9 steps between the ends.
    val points = coils * 2
    val dy = (y2 - y1) / (points + 1)
    val dx = (x2 - x1) / (points + 1)
    val amplitude = 5f
    val path = Path().apply {
        moveTo(x1, y1)
        for (i in 1..points) {
            // Odd points shift 5px right and even points 5px left. The offset is horizontal only,
            // so the zig-zag is widest on near-vertical springs.
            val pxOff = dx * i + amplitude * (if (i % 2 == 1) 1 else -1)
            val py = y1 + dy * i
            lineTo(x1 + pxOff, py)
        }
        // The path finishes exactly at the requested end point regardless of coil count.
        lineTo(x2, y2)
    }
    drawPath(path, SpringColor, style = Stroke(width = 1.5f))
}

/**
 * Forwards both results, either of which may be null, to exportPdfResults inside the coroutine
 * launched by the button.
 */
private suspend fun sendResultsToGarage(context: android.content.Context, result: AlignmentCalculator.AlignmentResult?, casterResult: AlignmentCalculator.CasterResult?, viewModel: AlignmentViewModel) {
    exportPdfResults(context, result, casterResult, viewModel)
}

/**
 * Forwards both results, either of which may be null, to exportCsvResults inside the coroutine
 * launched by the button.
 */
private suspend fun shareResults(context: android.content.Context, result: AlignmentCalculator.AlignmentResult?, casterResult: AlignmentCalculator.CasterResult?, viewModel: AlignmentViewModel) {
    exportCsvResults(context, result, casterResult, viewModel)
}
