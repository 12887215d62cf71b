package ai.nreal.unityandroidpermissions;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.nreal.unityandroidpermissions";
  public static final String BUILD_TYPE = "release";
}
