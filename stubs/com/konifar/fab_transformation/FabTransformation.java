/*
 * Small working replacement for konifar's fab-transformation library, which no package registry
 * serves; written from the app's callers. transformTo hides the FAB and reveals the target view
 * with a circular reveal from the FAB's centre (io.codetail.reveal: the target must sit in a
 * RevealFrameLayout); transformFrom hides the target with the reverse reveal and shows the FAB.
 * Where no reveal can run, the views still change state and the callbacks still come.
 */
package com.konifar.fab_transformation;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import io.codetail.reveal.RevealAnimationCompat;
import io.codetail.reveal.RevealWrapper;

public class FabTransformation {

    public interface OnTransformListener {
        void onStartTransform();

        void onEndTransform();
    }

    private static final int DURATION = 300;

    private final View fab;
    private OnTransformListener listener;

    private FabTransformation(View fab) {
        this.fab = fab;
    }

    public static FabTransformation with(View fab) {
        return new FabTransformation(fab);
    }

    public FabTransformation setListener(OnTransformListener listener) {
        this.listener = listener;
        return this;
    }

    /** Hides the FAB and reveals the target from the FAB's centre. */
    public void transformTo(View target) {
        start();
        fab.setVisibility(View.INVISIBLE);
        target.setVisibility(View.VISIBLE);
        revealWhenLaidOut(target, true);
    }

    /** Hides the target with the reverse reveal, then shows the FAB. */
    public void transformFrom(View target) {
        start();
        revealWhenLaidOut(target, false);
    }

    private void start() {
        if (listener != null) {
            listener.onStartTransform();
        }
    }

    /** A target just made visible gets its size in the next layout pass; the reveal waits for it. */
    private void revealWhenLaidOut(final View target, final boolean show) {
        if (target.getWindowToken() != null && (target.isLayoutRequested() || target.getWidth() == 0)) {
            target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    target.getViewTreeObserver().removeOnPreDrawListener(this);
                    reveal(target, show);
                    return true;
                }
            });
        } else {
            reveal(target, show);
        }
    }

    private void reveal(final View target, final boolean show) {
        final Runnable end = new Runnable() {
            private boolean done;

            @Override
            public void run() {
                if (done) return;
                done = true;
                if (!show) {
                    target.setVisibility(View.INVISIBLE);
                    fab.setVisibility(View.VISIBLE);
                }
                if (listener != null) {
                    listener.onEndTransform();
                }
            }
        };
        if (target.getWindowToken() == null || target.getWidth() == 0 || target.getHeight() == 0) {
            end.run(); // detached or empty: nothing to animate
            return;
        }

        int[] fabLocation = new int[2];
        int[] targetLocation = new int[2];
        fab.getLocationInWindow(fabLocation);
        target.getLocationInWindow(targetLocation);
        int centerX = fabLocation[0] - targetLocation[0] + fab.getWidth() / 2;
        int centerY = fabLocation[1] - targetLocation[1] + fab.getHeight() / 2;
        float radius = (float) Math.hypot(Math.max(centerX, target.getWidth() - centerX),
                Math.max(centerY, target.getHeight() - centerY));

        try {
            RevealWrapper animator = RevealAnimationCompat.createCircularReveal(target, centerX, centerY,
                    show ? 0 : radius, show ? radius : 0);
            animator.setDuration(DURATION);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addListener(new RevealWrapper.AnimationListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    end.run();
                }

                @Override
                public void onCancel() {
                    end.run();
                }

                @Override
                public void onRepeat() {
                }
            });
            animator.start();
        } catch (IllegalArgumentException | IllegalStateException e) {
            end.run(); // not inside a reveal layout, or the animator cannot start
        }
    }
}
