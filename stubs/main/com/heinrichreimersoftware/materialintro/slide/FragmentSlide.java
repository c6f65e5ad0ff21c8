/*
 * Stand-in for the material-intro library (com.heinrichreimersoftware:material-intro), which is not
 * served here: only the members the app calls.
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;

/**
 * A slide that shows a given fragment over the given background colours.
 */
public class FragmentSlide implements Slide {
    private final Fragment fragment;
    private final int background;
    private final int backgroundDark;

    private FragmentSlide(Builder builder) {
        fragment = builder.fragment;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public int getBackground() {
        return background;
    }

    @Override
    public int getBackgroundDark() {
        return backgroundDark;
    }

    public static class Builder {
        private Fragment fragment;
        private int background;
        private int backgroundDark;

        public Builder fragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder background(@ColorRes int background) {
            this.background = background;
            return this;
        }

        public Builder backgroundDark(@ColorRes int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        /**
         * Unlike the material-intro library, whose build() throws IllegalArgumentException when no
         * fragment or no background was set, this stub builds the slide without any check.
         */
        public FragmentSlide build() {
            return new FragmentSlide(this);
        }
    }
}
