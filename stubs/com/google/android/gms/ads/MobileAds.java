/* Stand-in for Google Mobile Ads, an ad service that is not served here: initializing it only logs. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        Log.i("MobileAds", "Mobile Ads initialized for " + context.getPackageName());
    }
}
