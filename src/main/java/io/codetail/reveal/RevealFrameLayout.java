package io.codetail.reveal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that clips its revealed child to the reveal circle while a pre-Lollipop reveal
 * runs. On API 21 and later the native animator clips the view itself and this draws as usual.
 */
public class RevealFrameLayout extends FrameLayout implements RevealParent {

    /**
     * Reused for every clipped draw; reset before each use.
     */
    private final Path revealPath = new Path();
    private RevealInfo revealInfo;
    private boolean running;
    private float radius;

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onRevealStart() {
        running = true;
    }

    @Override
    public void onRevealEnd() {
        running = false;
        // Redraws once more so the child is drawn without the clip after the reveal stops.
        invalidate();
    }

    @Override
    public void onRevealCancel() {
        // A cancelled reveal ends like a finished one: clip dropped, child redrawn.
        onRevealEnd();
    }

    @Override
    public float getRevealRadius() {
        return radius;
    }

    @Override
    public void setRevealRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * The reveal starts from its start radius; a newer reveal replaces the previous one.
     */
    @Override
    public void registerReveal(RevealInfo info) {
        revealInfo = info;
        radius = info.startRadius;
    }

    /**
     * Only the revealed child is clipped, to a circle around the reveal centre given in the
     * child's own coordinates.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Other children, and every child once no reveal runs, are drawn normally.
        if (!running || revealInfo == null || child != revealInfo.getView()) {
            return super.drawChild(canvas, child, drawingTime);
        }

        int state = canvas.save();
        revealPath.reset();
        // Adding the child's left and top moves the centre from the child's coordinates into this
        // layout's, which the canvas uses here.
        revealPath.addCircle(child.getLeft() + revealInfo.centerX, child.getTop() + revealInfo.centerY,
                radius, Path.Direction.CW);
        canvas.clipPath(revealPath);
        boolean invalidated = super.drawChild(canvas, child, drawingTime);
        // Restores the clip so it does not reach the children drawn after this one.
        canvas.restoreToCount(state);
        return invalidated;
    }
}
