// Stand-in for Unity Ads (not served here): initialising succeeds on the next main-looper turn.
package com.unity3d.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitializationComplete();
        });
    }

    public enum UnityAdsInitializationError {
        INTERNAL_ERROR
    }
}
