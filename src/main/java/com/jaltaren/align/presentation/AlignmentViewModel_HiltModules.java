/*
 * Registers AlignmentViewModel with Hilt's view-model lookup in two halves. BindsModule, in the
 * view-model component, puts the injected instance into a ViewModel map under its class key.
 * KeyModule, in the activity-retained component, adds the same class key to a key set.
 */
package com.jaltaren.align.presentation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlignmentViewModel_HiltModules {
  /**
   * Only a holder for the nested modules, never instantiated.
   */
  private AlignmentViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AlignmentViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AlignmentViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AlignmentViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The entry's key carries the registration; the value is a constant.
      return true;
    }
  }
}
