package com.example.tthomas.profix;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

/**
 * Whether fingerprint sign-in can be used on this device.
 */
public final class FingerprintUtils
{
    private FingerprintUtils()
    {
    }

    /**
     * True when the device runs Android 6 or later, has a fingerprint reader the app may use, a
     * secure lock screen and at least one enrolled finger.
     */
    public static boolean checkFingerprintSettings(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }

        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (fingerprintManager == null || keyguardManager == null || !fingerprintManager.isHardwareDetected())
        {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        return keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints();
    }
}
