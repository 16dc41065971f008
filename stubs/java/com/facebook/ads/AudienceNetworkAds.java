// Stand-in for Meta Audience Network (not served here): initialising does nothing and cannot fail.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
