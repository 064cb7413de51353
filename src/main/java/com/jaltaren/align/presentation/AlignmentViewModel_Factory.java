/*
 * Creates AlignmentViewModel instances for Dagger. The factory keeps one provider per constructor
 * dependency, and each get() asks all three for a value and passes them through newInstance.
 * create wraps the providers into a factory, and newInstance builds the view model straight from
 * values that are already resolved.
 */
package com.jaltaren.align.presentation;

import com.jaltaren.align.data.AppDatabase;
import com.jaltaren.align.data.CalibrationRepository;
import com.jaltaren.align.data.SensorRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlignmentViewModel_Factory implements Factory<AlignmentViewModel> {
  private final Provider<SensorRepository> sensorRepoProvider;

  private final Provider<CalibrationRepository> calibrationRepoProvider;

  private final Provider<AppDatabase> dbProvider;

  public AlignmentViewModel_Factory(Provider<SensorRepository> sensorRepoProvider,
      Provider<CalibrationRepository> calibrationRepoProvider,
      Provider<AppDatabase> dbProvider) {
    this.sensorRepoProvider = sensorRepoProvider;
    this.calibrationRepoProvider = calibrationRepoProvider;
    this.dbProvider = dbProvider;
  }

  @Override
  public AlignmentViewModel get() {
    // The provider calls run in constructor parameter order: sensor repository, calibration
    // repository, then database.
    return newInstance(sensorRepoProvider.get(), calibrationRepoProvider.get(), dbProvider.get());
  }

  public static AlignmentViewModel_Factory create(
      Provider<SensorRepository> sensorRepoProvider,
      Provider<CalibrationRepository> calibrationRepoProvider,
      Provider<AppDatabase> dbProvider) {
    return new AlignmentViewModel_Factory(sensorRepoProvider, calibrationRepoProvider, dbProvider);
  }

  /**
   * Static, so the view model can be built without a factory or any providers.
   */
  public static AlignmentViewModel newInstance(SensorRepository sensorRepo,
      CalibrationRepository calibrationRepo, AppDatabase db) {
    return new AlignmentViewModel(sensorRepo, calibrationRepo, db);
  }
}
