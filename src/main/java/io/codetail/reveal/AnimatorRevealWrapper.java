/*
 * Adapts a platform android.animation.Animator, such as the circular reveal built on Lollipop and
 * later, to the RevealWrapper API. The animator is held only weakly, so each method first resolves
 * it and quietly does nothing once it has been collected. Listener registration turns the
 * animator's four events into the wrapper's own AnimationListener callbacks.
 */
package io.codetail.reveal;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
final class AnimatorRevealWrapper extends RevealWrapper {

    /**
     * Weak so the wrapper does not keep the animator alive; once it is cleared, start,
     * setDuration, setInterpolator and addListener all become no-ops.
     */
    WeakReference<Animator> animatorRef;

    AnimatorRevealWrapper(Animator animator, RevealParent parent) {
        super(parent);
        animatorRef = new WeakReference<Animator>(animator);
    }

    @Override
    public void start() {
        Animator animator = animatorRef.get();

        if (animator != null) {
            animator.start();
        }
    }

    @Override
    public void setDuration(int duration) {
        Animator animator = animatorRef.get();

        if (animator != null) {
            animator.setDuration(duration);
        }
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        Animator animator = animatorRef.get();

        if (animator != null) {
            animator.setInterpolator(interpolator);
        }
    }

    /**
     * Events map one to one: start to onStart, end to onEnd, cancel to onCancel and repeat to
     * onRepeat.
     */
    @Override
    public void addListener(final AnimationListener listener) {
        Animator animator = animatorRef.get();

        if (animator != null) {
            // A null listener is handed over as is instead of being wrapped, because the wrapping
            // callbacks would call methods on it.
            if (listener == null) animator.addListener(null);
            else
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        listener.onStart();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onEnd();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        listener.onCancel();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        listener.onRepeat();
                    }
                });
        }
    }
}
