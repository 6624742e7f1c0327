/*
 * Checks that handling an intent in RemindLaterIntentService removes the posted notification and
 * stores the next reminder time under "time_to_remind_to_update" in the default shared
 * preferences. With no extra the reminder comes three days later, and with a "remindTimeOffset"
 * extra it comes that many milliseconds later.
 */
package top.shoppinglist.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RemindLaterIntentServiceTest {

    /**
     * Posts notification id 1 first, so the null check after handling proves the service removed
     * it. Returns the stored time minus the clock read just before handling, which is the delay
     * the service chose plus the few milliseconds the call took.
     */
    private long remindAfter(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification());
        ServiceController<RemindLaterIntentService> controller =
                Robolectric.buildService(RemindLaterIntentService.class, intent).create();
        long before = System.currentTimeMillis();
        controller.get().onHandleIntent(intent);
        assertNull(shadowOf(manager).getNotification(1));
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("time_to_remind_to_update", 0) - before;
    }

    @Test
    public void storesTheNextReminderAndCancelsTheNotification() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemindLaterIntentService.class);
        long threeDays = remindAfter(intent);
        // 259200000 ms is 3 × 24 × 3600 × 1000, so three days. The 5000 ms slack covers the time
        // between reading the clock here and the service reading it.
        assertTrue(threeDays >= 259200000L && threeDays < 259200000L + 5000);

        // The same intent is reused, now with the extra, so the only difference from the first run
        // is the 60000 ms offset.
        intent.putExtra("remindTimeOffset", 60000L);
        long offset = remindAfter(intent);
        assertTrue(offset >= 60000L && offset < 65000L);
    }
}
