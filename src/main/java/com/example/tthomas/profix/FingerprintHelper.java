package com.example.tthomas.profix;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Runs one fingerprint check (Android 6 to 8.1; later versions use BiometricPrompt) and reports
 * the result to the listener.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback
{
    public interface FingerprintHelperListener
    {
        void authenticationFailed(String error);

        void authenticationSuccess(FingerprintManager.AuthenticationResult result);
    }

    private final FingerprintHelperListener listener;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(FingerprintHelperListener listener)
    {
        this.listener = listener;
    }

    /**
     * Starts listening for a finger. cryptoObject may be null.
     */
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject)
    {
        cancellationSignal = new CancellationSignal();

        try
        {
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }
        catch (SecurityException e)
        {
            listener.authenticationFailed(e.getMessage());
        }
    }

    /**
     * Stops listening, e.g. when the screen goes to the background.
     */
    public void cancel()
    {
        if (cancellationSignal != null)
        {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString)
    {
        // The error that follows our own cancel() isn't a failed check
        if (cancellationSignal != null && cancellationSignal.isCanceled())
        {
            return;
        }
        listener.authenticationFailed(String.valueOf(errString));
    }

    @Override
    public void onAuthenticationFailed()
    {
        listener.authenticationFailed("Fingerprint not recognized");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        listener.authenticationSuccess(result);
    }
}
