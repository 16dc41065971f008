// Stand-in for AppLovin MAX (not served here): a loaded ad (never made: every load reports no fill).
package com.applovin.mediation;

public interface MaxAd {
}
