package ru.fenrivan.camera;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.fenrivan.camera";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "0.14.1";
  // Settings: a run or a test points them elsewhere with -Dfenrivan.api / .ws / .stun.
  public static final String API_BASE_URL = System.getProperty("fenrivan.api", "https://camhub.example/");
  public static final String WS_BASE_URL = System.getProperty("fenrivan.ws", "wss://camhub.example/");
  public static final String STUN_URL = System.getProperty("fenrivan.stun", "stun:camhub.example:3478");
}
