/*
 * Builds the app's screen graph: six string routes, starting at home, each rendering one screen
 * with the shared nav controller and the same view model instance.
 */
package com.jaltaren.align.presentation

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/**
 * One AlignmentViewModel, created above the NavHost, is handed to every screen, so Results shows
 * what the workflow screens computed.
 */
@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    // Obtained once here, outside every destination, so all routes share this instance rather than
    // each getting one scoped to its own back-stack entry; per-route view models would leave
    // Results without the workflow state.
    val viewModel: AlignmentViewModel = hiltViewModel()
    // Any navigate call must use one of these exact route strings; navigating to an unknown route
    // throws.
    NavHost(navController = navController, startDestination = "home") {
        composable("home") { HomeScreen(navController, viewModel) }
        composable("thrust") { ThrustAlignScreen(navController, viewModel) }
        composable("manual") { ManualAlignScreen(navController, viewModel) }
        composable("caster") { CasterScreen(navController, viewModel) }
        composable("calibration") { CalibrationScreen(navController, viewModel) }
        composable("results") { ResultsScreen(navController, viewModel) }
    }
}
