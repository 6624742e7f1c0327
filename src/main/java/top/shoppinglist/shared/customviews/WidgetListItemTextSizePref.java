/*
 * A settings row that picks the widget list-item text size with a seek bar and a live preview. The
 * bar runs 0 to 6, shifted by 14, giving sizes 14 to 20. The stored value is read on bind, and a
 * new one is saved when the user releases the bar.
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

public class WidgetListItemTextSizePref extends Preference {
    public WidgetListItemTextSizePref(Context context) {
        super(context);
    }

    public WidgetListItemTextSizePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetListItemTextSizePref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WidgetListItemTextSizePref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        final TextView textPreview = (TextView) view.findViewById(R.id.text_preview);

        // A range of 6 steps with a base of 14 limits widget items to 14 through 20.
        seekBar.setMax(6);

        // The default 14 is also the smallest size, so a missing value puts the bar at 0. A stored
        // 17 gives progress 3.
        int savedSize = getSharedPreferences().getInt("appwidget_list_item_text_size", 14);
        seekBar.setProgress(savedSize - 14);
        textPreview.setTextSize(savedSize);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textPreview.setTextSize(progress + 14);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Adds the base back before saving, so progress 6 is stored as 20.
                getSharedPreferences().edit().putInt("appwidget_list_item_text_size", seekBar.getProgress() + 14).apply();
            }
        });
    }
}
