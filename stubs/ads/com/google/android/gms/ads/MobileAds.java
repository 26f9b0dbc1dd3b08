// Stand-in for the ad SDK's MobileAds: the ad service is not rebuilt here, so it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
