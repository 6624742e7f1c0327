package io.codetail.reveal;

import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

/**
 * Common face of a circular reveal, whichever animator runs it (see RevealAnimationCompat).
 * The parent that clips the revealed view is held only weakly.
 */
public abstract class RevealWrapper {

    /**
     * Callbacks of a reveal, mapped from the events of the underlying animator.
     */
    public interface AnimationListener {
        void onStart();

        void onEnd();

        void onCancel();

        void onRepeat();
    }

    /**
     * Weak so a running reveal does not keep the parent view alive; get() may return null once it
     * is gone.
     */
    WeakReference<RevealParent> parentRef;

    /**
     * Only subclasses in this package create wrappers.
     */
    RevealWrapper(RevealParent parent) {
        parentRef = new WeakReference<RevealParent>(parent);
    }

    public abstract void start();

    public abstract void setDuration(int duration);

    public abstract void setInterpolator(Interpolator interpolator);

    public abstract void addListener(AnimationListener listener);
}
