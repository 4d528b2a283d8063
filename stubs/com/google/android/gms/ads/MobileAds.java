package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob service, which is not rebuilt here: initializing it does nothing.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
