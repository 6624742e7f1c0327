/*
 * Builds a reveal animation for a view whose direct parent implements RevealParent. The reveal is
 * first registered with that parent, and then the platform version decides the animator: on
 * Lollipop and later the framework circular reveal wrapped in AnimatorRevealWrapper, otherwise an
 * ObjectAnimator that drives the parent's radius property, gets a layer-type listener and is
 * wrapped in PropertyAnimatorWrapper. Callers get back a RevealWrapper either way.
 */
package io.codetail.reveal;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.ref.WeakReference;

public class RevealAnimationCompat {

    /**
     * Read once when the class loads; it picks the animator branch for every reveal.
     */
    private static final boolean SUPPORTS_CIRCULAR_REVEAL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Empty callbacks, so subclasses override only the events they need.
     */
    static class NoOpAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static RevealWrapper createCircularReveal(View view, int x, int y, float start,
                                                     float end) {
        // Precondition: the direct parent must implement RevealParent; otherwise
        // IllegalArgumentException is thrown and nothing is registered.
        if (view.getParent() instanceof RevealParent) {
            RevealParent parent = (RevealParent) view.getParent();
            // Registration happens on both branches, so the parent always has the centre, both
            // radii and the view before the animation starts.
            parent.registerReveal(new RevealParent.RevealInfo(x, y, start, end, new WeakReference
                    <View>(view)));

            RevealWrapper wrapper = null;

            if (SUPPORTS_CIRCULAR_REVEAL) {
                android.animation.Animator anim =
                        ViewAnimationUtils.createCircularReveal(view, x, y, start, end);
                wrapper = new AnimatorRevealWrapper(anim, parent);
            } else {
                // Animates the parent, not the view: with start 0 and end 500, setRevealRadius
                // receives values rising from 0 to 500 over the animation.
                ObjectAnimator anim = ObjectAnimator.ofFloat(parent,
                        RevealParent.RADIUS_PROPERTY, start, end);
                anim.addListener(createRevealListener(parent));
                wrapper = new PropertyAnimatorWrapper(anim, parent);
            }

            return wrapper;
        } else throw new IllegalArgumentException("View must be inside RevealFrameLayout " +
                "or RevealLinearLayout.");
    }

    /**
     * Picks the listener that matches the device's API level.
     */
    private static Animator.AnimatorListener createRevealListener(RevealParent parent) {
        // API 18 and above gets a hardware layer, API 14 to 17 a software layer, and older
        // versions only the plain start, end and cancel callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return new RevealParent.HardwareLayerTypeListener(parent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return new RevealParent.LayerTypeListener(parent);
        else
            return new RevealParent.RevealParentListener(parent);
    }
}
