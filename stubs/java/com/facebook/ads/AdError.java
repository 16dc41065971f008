// Stand-in for Meta Audience Network (not served here): a load error; NO_FILL is the one every load reports.
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
