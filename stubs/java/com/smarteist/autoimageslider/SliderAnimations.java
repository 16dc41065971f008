// Stand-in for autoimageslider's page transformations (library not served here): the stand-in
// SliderView pages with the ViewPager's plain slide, so the value is accepted and ignored.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
