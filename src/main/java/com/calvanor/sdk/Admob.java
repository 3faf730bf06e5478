package com.calvanor.sdk;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;

public class Admob {

    // Called on a background thread, as Google Mobile Ads asks of its initialization.
    public static void IniAndroidRewardedAd(Activity activity) {
        MobileAds.initialize(activity);
    }
}
