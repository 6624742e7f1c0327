/*
 * Contract for a container that hosts reveal animations: it stores a reveal radius, learns each
 * reveal through registerReveal and is told when a reveal starts, ends or is cancelled. The nested
 * classes serve the pre-Lollipop path. RADIUS_PROPERTY lets an ObjectAnimator read and write the
 * radius, and a chain of listeners forwards animator events to the parent. The layer-type
 * listeners also switch the parent's layer while the animation runs. Because they cast the parent
 * to View, an implementer that uses them must be a View.
 */
package io.codetail.reveal;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.util.FloatProperty;

import java.lang.ref.WeakReference;

/**
 * Represent possible reveal parent.
 *
 */
public  interface RevealParent {
    /**
     * One shared instance; RevealAnimationCompat's ObjectAnimator targets it on every fallback
     * reveal.
     */
    RevealRadiusProperty RADIUS_PROPERTY = new RevealRadiusProperty();

    void onRevealStart();

    void onRevealEnd();

    void onRevealCancel();

    float getRevealRadius();

    void setRevealRadius(float radius);

    void registerReveal(RevealInfo info);

    /**
     * Fixed description of one reveal; the view is held weakly, so getView can return null after
     * the view is collected.
     */
    static class RevealInfo {

        public final int centerX;
        public final int centerY;
        public final float startRadius;
        public final float endRadius;
        public final WeakReference<View> viewRef;

        public RevealInfo(int centerX, int centerY, float startRadius, float endRadius,
                          WeakReference<View> viewRef) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            this.viewRef = viewRef;
        }

        public View getView() {
            return viewRef.get();
        }
    }

    /**
     * Radius property for pre-Lollipop reveal support purposes.
     */
    static class RevealRadiusProperty extends FloatProperty<RevealParent> {
        public RevealRadiusProperty() {
            super("revealRadius");
        }

        /**
         * The animator reads the current radius through get and, through setValue, writes each
         * animated value, which ends up in setRevealRadius.
         */
        @Override
        public Float get(RevealParent object) {
            return object.getRevealRadius();
        }

        @Override
        public void setValue(RevealParent object, float value) {
            object.setRevealRadius(value);
        }
    }

    /**
     * AnimatorListener for pre-Lollipop reveal support purposes.
     */
     static class RevealParentListener extends RevealAnimationCompat.NoOpAnimatorListener {
        /**
         * The parent is held weakly, so a listener left on an animator does not keep the container
         * alive.
         */
        WeakReference<RevealParent> parentRef;

        RevealParentListener(RevealParent parent) {
            parentRef = new WeakReference<RevealParent>(parent);
        }

        /**
         * Repeat is not overridden and stays a no-op from the base class.
         */
        @Override
        public void onAnimationStart(Animator animator) {
            parentRef.get().onRevealStart();
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            parentRef.get().onRevealEnd();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            parentRef.get().onRevealCancel();
        }
    }

    /**
     * Switches the parent to a software layer while the reveal runs and restores the
     * original layer type afterwards.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class LayerTypeListener extends RevealParentListener {
        int originalLayerType;
        int targetLayerType;

        LayerTypeListener(RevealParent parent) {
            super(parent);
            // The original type is captured when the listener is built, not when the animation
            // starts, so end and cancel restore the layer type the parent had at construction.
            originalLayerType = ((View) parent).getLayerType();
            targetLayerType = View.LAYER_TYPE_SOFTWARE;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            ((View) parentRef.get()).setLayerType(targetLayerType, null);

            // The layer is switched before the parent's onRevealStart runs, so the parent draws
            // the reveal with the new layer already active.
            super.onAnimationStart(animator);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            ((View) parentRef.get()).setLayerType(originalLayerType, null);

            // The original layer is restored before the parent's onRevealEnd runs; cancel does the
            // same.
            super.onAnimationEnd(animator);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            ((View) parentRef.get()).setLayerType(originalLayerType, null);

            super.onAnimationCancel(animator);
        }
    }

    /**
     * Uses a hardware layer instead of a software layer while the reveal runs.
     */
    static class HardwareLayerTypeListener extends LayerTypeListener {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        HardwareLayerTypeListener(RevealParent parent) {
            super(parent);
            // Set after the superclass constructor has stored the original type, so only the
            // target changes and end or cancel still restores the parent's own type.
            targetLayerType = View.LAYER_TYPE_HARDWARE;
        }
    }
}
