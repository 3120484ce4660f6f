/*
 * Animates a flip in two halves of 150 ms each. The shown view turns from 0 to 90 degrees on the Y
 * axis, and then it is hidden and its rotation reset. The other view, made visible beforehand,
 * then turns from -90 back to 0.
 */
package com.wellatix.recordcall.pro.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Flips a row icon between its front (photo) and back (checked) views around the Y axis: the
 * shown side turns away, then the other side turns in.
 */
public class CardFlipHelper {

    private static final long HALF_DURATION = 150;

    public static void flip(Context context, final View backView, final View frontView, boolean showBack) {
        final View outView = showBack ? frontView : backView;
        final View inView = showBack ? backView : frontView;
        // Both views get the same camera distance, scaled by screen density, so both halves have
        // the same perspective.
        float distance = 8000 * context.getResources().getDisplayMetrics().density;
        outView.setCameraDistance(distance);
        inView.setCameraDistance(distance);

        inView.setVisibility(View.VISIBLE);
        // The view is set to -90 at once, so it stays edge-on and unseen while the first half
        // runs.
        inView.setRotationY(-90f);

        ObjectAnimator out = ObjectAnimator.ofFloat(outView, "rotationY", 0f, 90f);
        out.setDuration(HALF_DURATION);
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                outView.setVisibility(View.GONE);
                outView.setRotationY(0f);
            }
        });
        ObjectAnimator in = ObjectAnimator.ofFloat(inView, "rotationY", -90f, 0f);
        in.setDuration(HALF_DURATION);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(out, in);
        set.start();
    }
}
