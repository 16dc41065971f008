// Stand-in for Meta Audience Network (not served here): the load settings built by
// buildLoadAdConfig(); it carries the listener and reports no fill to it.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdConfig<L extends AdListener> {

    private final L listener;

    private LoadAdConfig(L listener) {
        this.listener = listener;
    }

    /** Every load reports no fill, on the next main-looper turn. */
    void reportNoFill(Ad ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(ad, AdError.NO_FILL);
        });
    }

    public static class Builder<L extends AdListener> {
        private L listener;

        public Builder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig<L> build() {
            return new LoadAdConfig<>(listener);
        }
    }
}
