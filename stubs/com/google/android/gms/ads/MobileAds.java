// Stand-in for Google Mobile Ads' MobileAds, written for this app: no ad service is reachable, so
// initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
