/*
 * Stand-in for the material-intro library (com.heinrichreimersoftware:material-intro), which is not
 * served here: only the members the app calls.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.support.v4.app.Fragment;

/**
 * The base of the fragments an intro's slides show.
 */
public class SlideFragment extends Fragment {
}
