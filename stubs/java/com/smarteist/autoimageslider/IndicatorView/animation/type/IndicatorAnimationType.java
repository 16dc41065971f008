// Stand-in for autoimageslider's indicator animation types (library not served here): the
// stand-in SliderView draws no indicator, so the value is accepted and ignored.
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    WORM
}
