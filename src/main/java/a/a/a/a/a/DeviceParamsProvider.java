/*
 * Builds a map describing the device: a fixed platform name, build model, OS codename and release,
 * default locale tags, default time zone name, an optional hardware id from the injected provider,
 * and screen resolution. Display metrics are fixed when the object is built, but every other value
 * is read again on each getParams call.
 */
package a.a.a.a.a;

import a.a.a.a.e.Provider;
import android.content.Context;
import android.os.Build;
import android.support.v4.os.LocaleListCompat;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DeviceParamsProvider implements ParamsProvider {
  public final Provider<HardwareId> hardwareIdProvider;
  public final DisplayMetrics metrics;

  public DeviceParamsProvider(Context context, Provider<HardwareId> hardwareIdProvider) {
    this(hardwareIdProvider, context.getResources().getDisplayMetrics());
  }

  public DeviceParamsProvider(Provider<HardwareId> hardwareIdProvider, DisplayMetrics metrics) {
    this.hardwareIdProvider = hardwareIdProvider;
    this.metrics = metrics;
  }

  @Override
  public Map<String, Object> getParams() {
    Map<String, Object> deviceParamsMap = new HashMap<>();

    deviceParamsMap.put(DeviceParam.PARAM_PLATFORM.key, "Android");
    deviceParamsMap.put(DeviceParam.PARAM_DEVICE_MODEL.key, Build.MODEL);
    deviceParamsMap.put(DeviceParam.PARAM_OS_NAME.key, Build.VERSION.CODENAME);
    deviceParamsMap.put(DeviceParam.PARAM_OS_VERSION.key, Build.VERSION.RELEASE);
    deviceParamsMap.put(DeviceParam.PARAM_LOCALE.key, LocaleListCompat.create(Locale.getDefault())
        .toLanguageTags());
    deviceParamsMap.put(DeviceParam.PARAM_TIME_ZONE.key, TimeZone.getDefault()
        .getDisplayName());

    final String hardwareId = hardwareIdProvider.get().value;
    // The hardware id key is left out when the provider returns an empty value. The value must not
    // be null.
    if (!hardwareId.isEmpty()) {
      deviceParamsMap.put(DeviceParam.PARAM_HARDWARE_ID.key, hardwareId);
    }

    // Height comes first, so a portrait screen 1080 pixels wide and 1920 tall gives "1920x1080".
    deviceParamsMap.put(DeviceParam.PARAM_SCREEN_RESOLUTION.key,
        String.format(Locale.ROOT, "%sx%s", metrics.heightPixels, metrics.widthPixels));

    return new HashMap<>(deviceParamsMap);
  }
}
