/*
 * Hides a FloatingActionButton inside a CoordinatorLayout while content scrolls down and brings it
 * back when scrolling reverses. Vertical nested scrolls are accepted, and each scroll step
 * animates translationY.
 */
package top.shoppinglist.shared;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Like {@link BottomNavigationBehavior}, but for a floating action button, and we slide down
 * by 300 instead of 200.
 */
public class ScrollingFabBehavior extends FloatingActionButton.Behavior {

  public ScrollingFabBehavior(Context context, AttributeSet attrs) {

  }

  @Override
  public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                             View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                             int dyUnconsumed) {
    super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
      dyUnconsumed);

    ViewPropertyAnimatorCompat animator = ViewCompat.animate(child);

    // Example: dyConsumed 20 with translation 0 pushes the button down by 300; a later negative
    // dyConsumed while it is at 300 returns it to 0.
    if(dyConsumed > 0 && child.getTranslationY() == 0) {
      animator.translationY(300);
    } else if(dyConsumed < 0 && child.getTranslationY() != 0) {
      animator.translationY(0);
    }

    animator.start();
  }

  @Override
  public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                View directTargetChild, View target, int nestedScrollAxes) {
    // Vertical scrolls are always claimed; for other axes the decision is left to the
    // FloatingActionButton behavior.
    return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
      super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
  }
}
