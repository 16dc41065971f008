// Stand-in for Google Mobile Ads (not served here): the reward of a rewarded placeholder ad.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
