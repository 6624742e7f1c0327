/*
 * Postpones an update reminder by storing, in default shared preferences under
 * time_to_remind_to_update, the epoch-millisecond time to remind again. It then cancels the
 * notification posted with id 1.
 */
package top.shoppinglist.shared;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class RemindLaterIntentService extends IntentService {

    public RemindLaterIntentService() {
        super("top.shoppinglist.shared.RemindLaterIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a remindTimeOffset extra, the offset 259200000 ms is added to the current time.
        long remindTimeOffset = intent.getLongExtra("remindTimeOffset", 259200000);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putLong("time_to_remind_to_update", Calendar.getInstance().
                        getTimeInMillis() + remindTimeOffset).apply();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);
    }
}
