// Stand-in for the AdMob mediation adapter (not served here): only names the class for request extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
