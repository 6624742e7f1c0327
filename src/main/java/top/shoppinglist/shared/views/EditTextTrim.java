package top.shoppinglist.shared.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Every constructor registers the same watcher, so text from XML attributes is trimmed too.
 */
public class EditTextTrim extends EditText {

    // Strips leading and trailing whitespace from the text after every change
    private final TextWatcher trimWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable text) {
            // Trimmed text never differs from itself, so the setText below re-enters this callback
            // once and stops there; without the equality check it would recurse forever.
            String trimmed = text.toString().trim();
            if ( !text.toString().equals(trimmed)) {
                // setText replaces the whole content and moves the cursor to the start, so it is
                // put back at the end; typing "a " has the trailing space removed immediately.
                setText(trimmed);
                setSelection(trimmed.length());
            }
        }
    };

    public EditTextTrim(Context context) {
        super(context);
        addTextChangedListener(trimWatcher);
    }

    public EditTextTrim(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(trimWatcher);
    }

    public EditTextTrim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(trimWatcher);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextTrim(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addTextChangedListener(trimWatcher);
    }
}
