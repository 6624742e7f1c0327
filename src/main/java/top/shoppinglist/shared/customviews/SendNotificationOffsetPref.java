/*
 * A settings row that picks a notification offset from 0 to 120 seconds with a seek bar and shows
 * it as a pluralised seconds string. onBindView reads the stored int, fills the preview and the
 * bar, then attaches a listener. The preview follows every move, but the value is written to
 * shared preferences only when the touch ends.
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

public class SendNotificationOffsetPref extends Preference {

    public SendNotificationOffsetPref(Context context) {
        super(context);
    }

    public SendNotificationOffsetPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendNotificationOffsetPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SendNotificationOffsetPref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The row's layout must contain views with the ids seekbar and text_preview; otherwise
        // these lookups return null and the calls below throw.
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        final TextView textPreview = (TextView) view.findViewById(R.id.text_preview);

        seekBar.setMax(120);

        // The default is 0 when nothing is saved. The count is passed twice: once to choose the
        // plural form and once as the format argument.
        int savedOffset = getSharedPreferences().getInt("send_notifications_offset", 0);
        textPreview.setText(getContext().getResources().getQuantityString(R.plurals.seconds, savedOffset, savedOffset));
        // The listener is not attached yet, so this call does not refresh the preview; that is why
        // the text is set by hand just above.
        seekBar.setProgress(savedOffset);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textPreview.setText(getContext().getResources()
                        .getQuantityString(R.plurals.seconds, progress, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves one value per drag rather than one per progress step; apply writes in the
                // background.
                getSharedPreferences().edit().putInt("send_notifications_offset", seekBar.getProgress()).apply();
            }
        });
    }
}
