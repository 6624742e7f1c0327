/*
 * Keeps LinearLayout's layout behaviour but claims touch events for itself, so its children never
 * see them; the four constructors only forward their arguments to LinearLayout.
 */
package top.shoppinglist.shared;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {
    public MyLinearLayout(Context context) {
        super(context);
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This constructor needs API level 21, the first level with the four-argument LinearLayout
     * constructor.
     */
    @TargetApi(21)
    public MyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Takes every touch event so that child views never receive them.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
