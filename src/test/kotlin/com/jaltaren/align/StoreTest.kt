/*
 * Tests the data layer without the UI, using an in-memory Room database for vehicles and sessions,
 * the Converters JSON round trip for measurement lists, and CalibrationRepository over its
 * DataStore. Each test instance builds its own empty database. The calibration store is shared
 * through the application context, so it is cleared after every test.
 */
package com.jaltaren.align

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jaltaren.align.core.math.Quaternion
import com.jaltaren.align.data.AlignmentSession
import com.jaltaren.align.data.AppDatabase
import com.jaltaren.align.data.CalibrationRepository
import com.jaltaren.align.data.Converters
import com.jaltaren.align.data.VehicleProfile
import com.jaltaren.align.data.WheelMeasurement
import com.jaltaren.align.data.calibrationDataStore
import com.jaltaren.align.domain.WheelPosition
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 10 and the data rules the jobs rest on: the Room store, its converters, the calibration store. */
@RunWith(AndroidJUnit4::class)
class StoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Main-thread queries are allowed because the test calls the DAOs straight from its own
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun close() {
        db.close()
        // Clears the calibration store so the next test does not start calibrated.
        runBlocking { CalibrationRepository(context).clearAll() }
    }

    @Test
    fun vehiclesAndSessionsAsTheCallersUseThem() = runBlocking {
        val vehicles = db.vehicleDao()
        val sessions = db.sessionDao()
        val oldId = vehicles.insert(VehicleProfile(name = "Old", createdAt = 1_000))
        val newId = vehicles.insert(VehicleProfile(name = "New", createdAt = 2_000))
        assertTrue(oldId > 0 && newId != oldId)
        // New (createdAt 2000) comes before Old (1000); here createdAt and insertion order agree,
        // so either could set that order.
        assertEquals(listOf("New", "Old"), vehicles.getAll().first().map { it.name })
        // The update goes by id and keeps createdAt 1000, so the renamed vehicle stays last.
        vehicles.update(VehicleProfile(id = oldId, name = "Renamed", year = 2004, createdAt = 1_000))
        assertEquals("Renamed", vehicles.getAll().first().last().name)

        sessions.insert(AlignmentSession(vehicleId = oldId, timestamp = 10, mode = "Caster", rawMeasurements = "[]", resultJson = "{}"))
        sessions.insert(AlignmentSession(vehicleId = oldId, timestamp = 30, mode = "Thrust Align", rawMeasurements = "[]", resultJson = "{}"))
        sessions.insert(AlignmentSession(vehicleId = newId, timestamp = 20, mode = "Caster", rawMeasurements = "[]", resultJson = "{}"))
        // This session has no vehicle, so it only shows up in getAll.
        sessions.insert(AlignmentSession(timestamp = 40, mode = "Caster", rawMeasurements = "[]", resultJson = "{}"))
        // getAll returns every session, newest timestamp first: 40, 30, 20, 10.
        assertEquals(listOf(40L, 30L, 20L, 10L), sessions.getAll().first().map { it.timestamp })
        // Only Old's sessions, 30 and 10, in the same newest-first order.
        assertEquals(listOf(30L, 10L), sessions.getForVehicle(oldId).first().map { it.timestamp })
        // single() also asserts that New has exactly one session, the one at 20.
        sessions.delete(sessions.getForVehicle(newId).first().single())
        assertEquals(listOf(40L, 30L, 10L), sessions.getAll().first().map { it.timestamp })

        // Deleting a vehicle deletes its sessions; a session without a vehicle stays.
        vehicles.delete(vehicles.getAll().first().single { it.id == oldId })
        assertEquals(listOf("New"), vehicles.getAll().first().map { it.name })
        // Sessions 30 and 10 went with Old and 20 was deleted earlier, so only the vehicle-less 40
        // remains.
        assertEquals(listOf(40L), sessions.getAll().first().map { it.timestamp })
    }

    @Test
    fun convertersRoundTripAMeasurementList() {
        // The first reading fills every field, while the second leaves the last ones at their
        // defaults, so both kinds of value are checked.
        val list = listOf(
            WheelMeasurement(WheelPosition.FL, Quaternion(0.9f, 0.1f, -0.2f, 0.3f), 5L, 0.05f, 90),
            WheelMeasurement(WheelPosition.RR, Quaternion.IDENTITY, 6L),
        )
        val c = Converters()
        assertEquals(list, c.fromJson(c.toJson(list)))
        // An empty list must also come back as an empty list.
        assertEquals(emptyList<WheelMeasurement>(), c.fromJson(c.toJson(emptyList())))
    }

    @Test
    fun calibrationStoreFallsBackToIdentityNormalisesAndClears() = runBlocking {
        val repo = CalibrationRepository(context)
        // Cleared first so the uncalibrated checks do not depend on earlier state.
        repo.clearAll()
        assertFalse(repo.isCalibrated.first())
        assertEquals(Quaternion.IDENTITY, repo.mountCorrection.first())
        // Only W marks a calibration; missing X, Y, Z read as zero and the rest is normalised.
        context.calibrationDataStore.edit {
            // The keys are written directly, by the names the repository reads. (3, 0, 4, 0) has
            // length 5, so it reads back as (0.6, 0, 0.8, 0).
            it[floatPreferencesKey("mount_w")] = 3f
            it[floatPreferencesKey("mount_y")] = 4f
        }
        assertTrue(repo.isCalibrated.first())
        assertEquals(Quaternion(0.6f, 0f, 0.8f, 0f), repo.mountCorrection.first())
        // (2, 0, 0, 0) has length 2, so once normalised it reads back as (1, 0, 0, 0), the
        // identity.
        repo.saveMountCorrection(Quaternion(2f, 0f, 0f, 0f))
        assertEquals(Quaternion.IDENTITY, repo.mountCorrection.first())
        // After clearing, isCalibrated turns false again and the correction falls back to
        // identity.
        repo.clearAll()
        assertFalse(repo.isCalibrated.first())
        assertEquals(Quaternion.IDENTITY, repo.mountCorrection.first())
    }
}
