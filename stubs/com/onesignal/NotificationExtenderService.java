/*
 * Stand-in for the OneSignal SDK's NotificationExtenderService (the SDK is not served by any
 * registry; nothing is sent or received, and nothing is ever displayed). A subclass decides in
 * onNotificationProcessing whether an incoming notification is filtered out (true) or shown.
 */
package com.onesignal;

import android.app.IntentService;
import android.content.Intent;

public abstract class NotificationExtenderService extends IntentService {

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    /** @return true to filter the notification out, false to let it be displayed. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    /** No push service reaches this stand-in, so no intent brings a notification to process. */
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
