// Stand-in for AppLovin MAX (not served here): a load error; NO_FILL is the one every load reports.
package com.applovin.mediation;

public interface MaxError {
    MaxError NO_FILL = new MaxError() {
    };
}
