package a.a.a.a.a;

/**
 * The device parameters; {@code key} is the key each one is sent under.
 */
public enum DeviceParam {
  PARAM_PLATFORM("platform"),
  PARAM_DEVICE_MODEL("device_model"),
  PARAM_OS_NAME("os_name"),
  PARAM_OS_VERSION("os_version"),
  PARAM_LOCALE("locale"),
  PARAM_TIME_ZONE("time_zone"),
  PARAM_HARDWARE_ID("hardware_id"),
  PARAM_SCREEN_RESOLUTION("screen_resolution");

  public final String key;

  DeviceParam(String key) {
    this.key = key;
  }
}
