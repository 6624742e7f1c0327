/*
 * A text view whose constructors each apply the app-wide typeface from SSLApplication right after
 * the parent constructor runs, so it replaces any typeface given through XML attributes.
 * Subclasses inherit this and can add their own setup afterwards.
 */
package top.shoppinglist.shared.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import top.shoppinglist.shared.SSLApplication;

public class RobotoSlabTextView extends AppCompatTextView {

    public RobotoSlabTextView(Context context) {
        super(context);
        this.setTypeface(SSLApplication.getAppTypeface());
    }

    public RobotoSlabTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(SSLApplication.getAppTypeface());
    }

    public RobotoSlabTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(SSLApplication.getAppTypeface());
    }
}
