/*
 * Application class whose Hilt-generated base sets up the app-wide dependency injection container.
 */
package com.jaltaren.align

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class JaltaRenApplication : Hilt_JaltaRenApplication()
