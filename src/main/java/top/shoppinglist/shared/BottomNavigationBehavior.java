/*
 * Makes a BottomNavigationView inside a CoordinatorLayout slide off the bottom while content
 * scrolls down and slide back when it scrolls up. It accepts vertical nested scrolls, and each
 * scroll step then animates the view's translationY.
 */
package top.shoppinglist.shared;

import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.util.AttributeSet;
import android.view.View;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

  public BottomNavigationBehavior(Context context, AttributeSet attrs) {

  }

  @Override
  public void onNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child,
                             View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                             int dyUnconsumed) {
    super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
      dyUnconsumed);

    ViewPropertyAnimatorCompat animator = ViewCompat.animate(child);

    // Example: dyConsumed 15 with translation 0 moves the view down by 200; dyConsumed -15 while
    // it sits at 200 brings it back to 0.
    if(dyConsumed > 0 && child.getTranslationY() == 0) {
      animator.translationY(200);
    } else if(dyConsumed < 0 && child.getTranslationY() != 0) {
      animator.translationY(0);
    }

    animator.start();
  }

  @Override
  public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child,
                                View directTargetChild, View target, int nestedScrollAxes) {
    // Any vertical nested scroll is accepted; other axes are left to the default behavior.
    return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
      super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
  }
}
