/*
 * Adapts a NineOldAndroids Animator to the RevealWrapper API; RevealAnimationCompat uses it for
 * the pre-Lollipop path, where an ObjectAnimator drives the parent's reveal radius. Like the
 * platform wrapper, it reaches the animator through a weak reference and turns every call into a
 * no-op after collection.
 */
package io.codetail.reveal;

import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;

import java.lang.ref.WeakReference;

final class PropertyAnimatorWrapper extends RevealWrapper {
    /**
     * Weak reference, so an animator nobody else holds can be collected and the wrapper then does
     * nothing.
     */
    WeakReference<Animator> animatorRef;

    PropertyAnimatorWrapper(Animator animator, RevealParent parent) {
        super(parent);
        animatorRef = new WeakReference<Animator>(animator);
    }

    /**
     * On the fallback path this runs the ObjectAnimator that sets the parent's radius on each
     * frame and fires the layer-type listener attached in RevealAnimationCompat.
     */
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
            // The int duration is widened to the long the library setter takes.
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
     * A null listener is passed through; any other listener has each animator event mapped to the
     * matching callback.
     */
    @Override
    public void addListener(final AnimationListener listener) {
        Animator animator = animatorRef.get();

        if (animator != null) {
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
