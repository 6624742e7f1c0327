/*
 * A preference row with a seek bar that picks a text size from 10 to 25 and a preview that follows
 * the bar. onBindView maps progress to size by adding 10 and starts from the stored
 * custom_text_size value. It writes the size back to shared preferences only when the user lets go
 * of the bar.
 */
package top.shoppinglist.shared;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class TextSizePref extends Preference {

    @TargetApi(21)
    public TextSizePref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TextSizePref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextSizePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSizePref(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        final TextView textPreview = (TextView) view.findViewById(R.id.text_preview);
        // Max 15 with an offset of 10 gives sizes 10 to 25.
        seekBar.setMax(15);
        int textSize = getSharedPreferences().getInt("custom_text_size", 14);
        // The default size 14 puts the thumb at progress 4, and a stored size outside 10 to 25 is
        // clamped by the seek bar.
        seekBar.setProgress(textSize - 10);
        textPreview.setTextSize(textSize);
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
                // Saving on release rather than in onProgressChanged writes the preference once
                // per drag.
                getSharedPreferences().edit().putInt("custom_text_size", seekBar.getProgress() + 10).apply();
            }
        });
    }
}
