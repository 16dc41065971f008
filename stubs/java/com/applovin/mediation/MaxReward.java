// Stand-in for AppLovin MAX (not served here): a reward (never given: every load reports no fill).
package com.applovin.mediation;

public interface MaxReward {
}
