/*
 * Draws the app's start menu as a scrolling column with a logo, a title, five full-width buttons
 * and grey captions that explain setup needs. Four buttons only navigate, passing the route
 * strings "thrust", "manual", "caster" and "calibration" to navController. The fifth calls
 * viewModel.clearCalibration() and then shows a toast without leaving the screen. The screen reads
 * no view-model state, and NavController.navigate throws if a route does not match a destination
 * in the navigation graph.
 */
package com.jaltaren.align.presentation

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Rotate90DegreesCcw
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.jaltaren.align.R

@Composable
fun HomeScreen(
    navController: NavController,
    viewModel: AlignmentViewModel
) {
    // The context is read during composition because the click lambda that shows the toast runs
    // later, outside composition, where LocalContext.current cannot be read.
    val context = LocalContext.current
    // Scroll comes before padding in the modifier chain, so the 24dp padding scrolls with the
    // content. The scroll keeps the lower buttons reachable on short screens, such as in
    // landscape.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(32.dp))
        // The launcher foreground drawable doubles as the logo, and its content description gives
        // screen readers the app name.
        Image(painter = painterResource(id = R.drawable.ic_launcher_foreground), contentDescription = "PocketAlign", modifier = Modifier.size(96.dp))
        Text("PocketAlign", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(24.dp))
        
        // Thrust button + context
        Button(
            onClick = { navController.navigate("thrust") },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The icon has a null description because the Text beside it already labels the button
            // for accessibility.
            Icon(Icons.Filled.Videocam, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Thrust Angle", fontSize = 18.sp)
        }
        // The leading spaces indent the caption under its button. 0xFF9E9E9E is an ARGB value:
        // fully opaque grey.
        Text("  Requires phone adapter/holder on wheel", color = Color(0xFF9E9E9E), fontSize = 11.sp)
        
        Spacer(Modifier.height(8.dp))
        
        // Camber/Toe
        Button(
            onClick = { navController.navigate("manual") },
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Filled.ShowChart, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Camber / Toe", fontSize = 18.sp)
        }
        // Only this caption gives the reading procedure; the button itself just opens the "manual"
        // route.
        Text("  2 readings per wheel: flat for toe, on-edge for camber", color = Color(0xFF9E9E9E), fontSize = 11.sp)
        
        Spacer(Modifier.height(8.dp))
        
        // Caster button + context
        Button(
            onClick = { navController.navigate("caster") },
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Filled.Rotate90DegreesCcw, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Caster Angle", fontSize = 18.sp)
        }
        // This caption has the same text as the thrust caption, because both screens need the
        // wheel-mounted holder.
        Text("  Requires phone adapter/holder on wheel", color = Color(0xFF9E9E9E), fontSize = 11.sp)
        
        Spacer(Modifier.height(8.dp))
        
        // Calibration
        Button(
            onClick = { navController.navigate("calibration") },
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Filled.Settings, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Calibration", fontSize = 18.sp)
        }
        
        // The clear action runs at once with no confirmation, and the toast appears only after
        // clearCalibration returns on the same click.
        Spacer(Modifier.height(8.dp))
        
        // Clear Calibration
        Button(
            onClick = {
                viewModel.clearCalibration()
                Toast.makeText(context, "Calibration cleared", Toast.LENGTH_SHORT).show()
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFC62828),
            ),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Only containerColor is overridden, so content and disabled colors keep the theme
            // defaults.
            Icon(Icons.Filled.Delete, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Clear Calibration", fontSize = 18.sp)
        }
        
        // Unlike the other captions, this one describes an action in place rather than a screen it
        // opens.
        Text("  Clears the saved level-mount calibration", color = Color(0xFF9E9E9E), fontSize = 11.sp)
        
        // The bottom spacer leaves room after the last caption at the end of the scroll.
        Spacer(Modifier.height(32.dp))
    }
}
