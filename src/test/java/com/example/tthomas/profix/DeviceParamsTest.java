/*
 * Checks the map DeviceParamsProvider builds from a hardware-id supplier and display metrics: the
 * platform name, a screen_resolution string, and a hardware_id entry that depends on the id given.
 */
package com.example.tthomas.profix;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;

import a.a.a.a.a.DeviceParamsProvider;
import a.a.a.a.a.HardwareId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(AppTestRunner.class)
public class DeviceParamsTest {

    private static Map<String, Object> params(final String hardwareId) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 1080;
        metrics.heightPixels = 1920;
        return new DeviceParamsProvider(() -> new HardwareId(hardwareId), metrics).getParams();
    }

    @Test
    public void deviceParametersGiveResolutionAsHeightByWidthAndTheHardwareIdOnlyWhenThereIsOne() {
        Map<String, Object> withId = params("abc123");
        assertEquals("Android", withId.get("platform"));
        // Height comes first: 1920 high by 1080 wide gives 1920x1080.
        assertEquals("1920x1080", withId.get("screen_resolution"));
        assertEquals("abc123", withId.get("hardware_id"));
        // An empty id leaves the key out rather than storing it empty.
        assertFalse(params("").containsKey("hardware_id"));
    }
}
