// Stand-in for Google Mobile Ads (not served here): media of a native ad (placeholder ads have none).
package com.google.android.gms.ads;

public interface MediaContent {
}
