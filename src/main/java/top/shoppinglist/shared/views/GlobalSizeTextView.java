/*
 * Gives every instance of this TextView one shared text size, held in a static field that starts
 * at 14 scaled pixels. Each constructor applies it after the superclass has read its attributes,
 * so it overrides any size set in layout XML. Calling setGlobalSize affects only views constructed
 * afterwards, and existing views keep their size.
 */
package top.shoppinglist.shared.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class GlobalSizeTextView  extends TextView {

    private static float globalSize = 14;

    public GlobalSizeTextView(Context context) {
        super(context);
        setTextSize(globalSize);
    }

    public GlobalSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(globalSize);
    }

    public GlobalSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextSize(globalSize);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GlobalSizeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setTextSize(globalSize);
    }

    public static void setGlobalSize(float size) {
        globalSize = size;
    }
}
