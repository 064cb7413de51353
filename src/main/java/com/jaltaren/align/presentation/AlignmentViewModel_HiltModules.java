package com.jaltaren.align.presentation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlignmentViewModel_HiltModules {
  private AlignmentViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the view model to the ViewModel map. LazyClassKey keys by class name, so the class
     * loads only when looked up.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AlignmentViewModel.class)
    public abstract ViewModel binds(AlignmentViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; only the key's presence matters.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AlignmentViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
