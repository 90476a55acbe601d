package a.a.a.a.a;

import a.a.a.a.e.d;
import android.content.Context;
import android.os.Build;
import android.support.v4.os.LocaleListCompat;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the device parameter map that is sent on each call. The hardware id key appears only when
 * the provider returns a non-empty id, so readers must treat it as optional.
 */
public final class b implements a {
  public final d<f> hardwareIdProvider;
  public final DisplayMetrics metrics;

  public b(Context context, d<f> hardwareIdProvider) {
    this(hardwareIdProvider, context.getResources().getDisplayMetrics());
  }

  public b(d<f> hardwareIdProvider, DisplayMetrics metrics) {
    this.hardwareIdProvider = hardwareIdProvider;
    this.metrics = metrics;
  }

  @Override
  public Map<String, Object> a() {
    Map<String, Object> deviceParamsMap = new HashMap<>();

    deviceParamsMap.put(c.PARAM_PLATFORM.a, "Android");
    deviceParamsMap.put(c.PARAM_DEVICE_MODEL.a, Build.MODEL);
    deviceParamsMap.put(c.PARAM_OS_NAME.a, Build.VERSION.CODENAME);
    deviceParamsMap.put(c.PARAM_OS_VERSION.a, Build.VERSION.RELEASE);
    deviceParamsMap.put(c.PARAM_LOCALE.a, LocaleListCompat.create(Locale.getDefault())
        .toLanguageTags());
    deviceParamsMap.put(c.PARAM_TIME_ZONE.a, TimeZone.getDefault()
        .getDisplayName());

    final String hardwareId = hardwareIdProvider.a().a;
    if (!hardwareId.isEmpty()) {
      deviceParamsMap.put(c.PARAM_HARDWARE_ID.a, hardwareId);
    }

    // Height comes first, so a screen 1080 wide and 1920 tall gives "1920x1080". Locale.ROOT keeps
    // the digits ASCII whatever the device locale is.
    deviceParamsMap.put(c.PARAM_SCREEN_RESOLUTION.a,
        String.format(Locale.ROOT, "%sx%s", metrics.heightPixels, metrics.widthPixels));

    return new HashMap<>(deviceParamsMap);
  }
}
