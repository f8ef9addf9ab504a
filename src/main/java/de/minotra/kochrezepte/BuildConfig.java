package de.minotra.kochrezepte;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.minotra.kochrezepte";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "2.1.3";
}
