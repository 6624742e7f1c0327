/*
 * A text view that uses the app typeface from its parent and one text size shared through a static
 * field. Each constructor calls setTextSize after super, so the shared size replaces any size from
 * XML attributes. Changing the size affects only views built afterwards.
 */
package top.shoppinglist.shared.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class GlobalSizeRobotoSlabTextView extends RobotoSlabTextView {

    private static float globalSize = 14;

    public GlobalSizeRobotoSlabTextView(Context context) {
        super(context);
        this.setTextSize(globalSize);
    }

    public GlobalSizeRobotoSlabTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTextSize(globalSize);
    }

    public GlobalSizeRobotoSlabTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTextSize(globalSize);
    }

    public static float getGlobalSize() {
        return GlobalSizeRobotoSlabTextView.globalSize;
    }

    /**
     * Stores the value only; views already built keep the size they were given at construction.
     */
    public static void setGlobalSize(float globalSize) {
        GlobalSizeRobotoSlabTextView.globalSize = globalSize;
    }
}
