/*
 * Tells Hilt how to build two app-wide singletons that the rest of the graph injects: the platform
 * sensor service and the Room database. Both are built from the application context, so they
 * outlive any activity.
 */
package com.jaltaren.align.di

import android.content.Context
import android.hardware.SensorManager
import androidx.room.Room
import com.jaltaren.align.data.AppDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * App-wide providers for what the repositories and the view model inject.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideSensorManager(@ApplicationContext context: Context): SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * ResultsJobTest opens this same file name directly to read saved sessions, so renaming it
     * breaks that test.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "jaltaren_align.db").build()
}
