// Stand-in for the ad service's SDK, which no registry here serves: only the members TvProgram calls.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
