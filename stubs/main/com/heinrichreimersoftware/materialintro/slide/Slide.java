/*
 * Stand-in for the material-intro library (com.heinrichreimersoftware:material-intro), which is not
 * served here: only the members the app calls.
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;

/**
 * One page of an intro: its fragment and its background colours.
 */
public interface Slide {
    /**
     * Lacks the library's canGoForward and canGoBackward.
     */
    Fragment getFragment();

    @ColorRes
    int getBackground();

    /** The status bar and call-to-action tint colour while the slide is shown. */
    @ColorRes
    int getBackgroundDark();
}
