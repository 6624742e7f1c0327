/*
 * Stand-in for the OneSignal SDK's received result (the SDK is not served by any registry; nothing
 * is sent or received): handed to NotificationExtenderService.onNotificationProcessing.
 */
package com.onesignal;

public class OSNotificationReceivedResult {
    /**
     * The SDK's isAppInFocus and restoring fields are absent in this stub.
     */
    public OSNotificationPayload payload;
}
