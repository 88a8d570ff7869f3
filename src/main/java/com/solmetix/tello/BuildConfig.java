package com.solmetix.tello;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
