/*
 * A settings row that picks the main text size with a seek bar, keeping a live preview. The bar
 * runs 0 to 15, and each value is shifted by 10, giving sizes 10 to 25. The stored size is read on
 * bind, and a new one is written only when the touch ends.
 */
package top.shoppinglist.shared.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import top.shoppinglist.shared.R;

public class TextSizePref extends Preference {
    public TextSizePref(Context context) {
        super(context);
    }

    public TextSizePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSizePref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextSizePref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        final TextView textPreview = (TextView) view.findViewById(R.id.text_preview);

        // Together with the +10 offset, max 15 caps the size at 25.
        seekBar.setMax(15);

        // The default is 14, which puts the bar at 4. A stored 20 gives progress 10, and progress
        // 15 is saved as 25.
        int savedSize = getSharedPreferences().getInt("custom_text_size", 14);
        seekBar.setProgress(savedSize - 10);
        textPreview.setTextSize(savedSize);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textPreview.setTextSize(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stores the size itself, not the bar position, so readers of custom_text_size
                // need no offset.
                getSharedPreferences().edit().putInt("custom_text_size", seekBar.getProgress() + 10).apply();
            }
        });
    }
}
