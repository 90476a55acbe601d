// Stand-in for the Android Image Cropper library's CropImage, written for this app. No cropping screen
// exists here: start(activity) hands the source image back uncropped, by calling the activity's
// onActivityResult(CROP_IMAGE_ACTIVITY_REQUEST_CODE, RESULT_OK, data) on the main looper, where
// getActivityResult(data).getUri() is the source Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 3201;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 3202;

    private static final String EXTRA_RESULT_URI = "CROP_IMAGE_RESULT_URI";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI));
    }

    public static final class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            return this;
        }

        public void start(final Activity activity) {
            final Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_URI, source);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(activity, data);
                }
            });
        }

        // onActivityResult is protected in Activity: find the most derived declaration and call it.
        private static void deliver(Activity activity, Intent data) {
            for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method method = c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    method.setAccessible(true);
                    method.invoke(activity, CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, data);
                    return;
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return null;
        }
    }
}
