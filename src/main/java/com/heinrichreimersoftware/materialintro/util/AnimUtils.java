/*
 * Static animation helpers; applyShakeAnimation loads the mi_shake animation resource and starts
 * it on the given view.
 */
package com.heinrichreimersoftware.materialintro.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.heinrichreimersoftware.materialintro.R;

public final class AnimUtils {

    public static Interpolator a_4;

    /**
     * A fresh Animation is inflated on each call, so views shaken at once don't share one
     * instance.
     */
    public static void applyShakeAnimation(Context context, View view) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.mi_shake);
        view.startAnimation(anim);
    }

}
