// Stand-in for Meta Audience Network (not served here): any ad.
package com.facebook.ads;

public interface Ad {
}
