package com.jaltaren.align.presentation;

import dagger.internal.Factory;

public final class AlignmentViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  /**
   * Always true, since it only delegates to KeyModule.provide().
   */
  @Override
  public Boolean get() {
    return provide();
  }

  public static AlignmentViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AlignmentViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The factory has no state, so one shared instance is enough. Class initialization creates it
   * once, on first use.
   */
  private static final class InstanceHolder {
    private static final AlignmentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AlignmentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
