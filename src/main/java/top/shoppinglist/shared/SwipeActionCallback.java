package top.shoppinglist.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Shows a green archive background and a red delete background, depending on swipe direction.
 */

public abstract class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {

  private final int deleteIconRes;
  private final int archiveIconRes;
  private Drawable deleteIcon;
  private Drawable deleteBackground;
  private Drawable archiveIcon;
  private Drawable archiveBackground;
  /**
   * The drawables are loaded on the first swipe draw, not in the constructor.
   */
  private boolean initialized;
  private int iconMargin;
  private final Context context;

  /**
   * Creates a Callback for the given drag and swipe allowance. These values serve as
   * defaults
   * and if you want to customize behavior per ViewHolder, you can override
   * {@link #getSwipeDirs(RecyclerView, RecyclerView.ViewHolder)}
   * and / or {@link #getDragDirs(RecyclerView, RecyclerView.ViewHolder)}.
   *  @param dragDirs   Binary OR of direction flags in which the Views can be dragged. Must be
   *                    composed of {@link #LEFT}, {@link #RIGHT}, {@link #START}, {@link
   *                    #END},
   *                    {@link #UP} and {@link #DOWN}.
   * @param swipeDirs  Binary OR of direction flags in which the Views can be swiped. Must be
   *                   composed of {@link #LEFT}, {@link #RIGHT}, {@link #START}, {@link
   * #END},
   *                   {@link #UP} and {@link #DOWN}.
   * @param context the context used to load colors, icons and dimensions
   * @param archiveIconRes the icon shown when swiping right
   * @param deleteIconRes the icon shown when swiping left
   */
  protected SwipeActionCallback(int dragDirs, int swipeDirs, Context context, int archiveIconRes, int deleteIconRes) {
    super(dragDirs, swipeDirs);

    this.context = context;
    this.deleteIconRes = deleteIconRes;
    this.archiveIconRes = archiveIconRes;
  }

  /**
   * Icons are tinted white so they read against the coloured backgrounds.
   */
  private void initDrawables() {
    deleteBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.red_300));
    archiveBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.green_300));

    deleteIcon = ContextCompat.getDrawable(context, deleteIconRes);
    deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

    archiveIcon = ContextCompat.getDrawable(context, archiveIconRes);
    archiveIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    
    iconMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);

    initialized = true;
  }

  @Override
  public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
    // A row counts as swiped only once it has moved 90% of its width.
    return 0.9f;
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
    View itemView = viewHolder.itemView;
    // No adapter position means the row is being removed or rebound. Nothing is drawn, not even
    // the row offset from super.
    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;

    switch (actionState) {
      case ItemTouchHelper.ACTION_STATE_SWIPE:
        if (!initialized) { initDrawables(); }
        // A dX of exactly 0 takes the delete branch, with a background of zero width.
        if (dX > 0) {
          // swiping right -> archive
          archiveBackground.setBounds(itemView.getLeft(),
            itemView.getTop(),
            (int) dX,
            itemView.getBottom());
          archiveBackground.draw(c);

          int itemHeight = itemView.getBottom() - itemView.getTop();
          int intrinsicWidth = archiveIcon.getIntrinsicWidth();
          int intrinsicHeight = archiveIcon.getIntrinsicHeight();

          // The icon is inset iconMargin from the left edge and centred vertically. For example,
          // with a row height of 144 and an icon of 48, its top is the row top plus 48.
          int archiveIconRight = itemView.getLeft() + iconMargin + intrinsicWidth;
          int archiveIconLeft = itemView.getLeft() + iconMargin;
          int archiveIconTop = itemView.getTop() + (itemHeight - intrinsicHeight)/2;
          int archiveIconBottom = archiveIconTop + intrinsicHeight;


          archiveIcon.setBounds(archiveIconLeft, archiveIconTop, archiveIconRight, archiveIconBottom);
          archiveIcon.draw(c);
        } else {
          // swiping left -> delete
          deleteBackground.setBounds(itemView.getRight() + (int) dX,
            itemView.getTop(),
            itemView.getRight(),
            itemView.getBottom());
          deleteBackground.draw(c);

          int itemHeight = itemView.getBottom() - itemView.getTop();
          int intrinsicWidth = deleteIcon.getIntrinsicWidth();
          int intrinsicHeight = deleteIcon.getIntrinsicHeight();

          // Mirrors the archive icon: inset iconMargin from the right edge and centred vertically.
          int deleteIconLeft = itemView.getRight() - iconMargin - intrinsicWidth;
          int deleteIconRight = itemView.getRight() - iconMargin;
          int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight)/2;
          int deleteIconBottom = deleteIconTop + intrinsicHeight;

          deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
          deleteIcon.draw(c);
        }
        // The background and icon are drawn before super offsets the row. The row then covers them
        // except for the strip it has moved away from.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        break;
      default:
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        break;
    }
  }
}
