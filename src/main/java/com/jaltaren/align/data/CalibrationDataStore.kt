/*
 * Declares one preferences DataStore named calibration, reached through any Context, that holds
 * the stored mount calibration.
 */
package com.jaltaren.align.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.calibrationDataStore: DataStore<Preferences> by preferencesDataStore(name = "calibration")
