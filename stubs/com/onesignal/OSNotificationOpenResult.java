/*
 * Stand-in for the OneSignal SDK's open result (the SDK is not served by any registry; nothing is
 * sent or received): handed to OneSignal.NotificationOpenedHandler when a notification is opened.
 */
package com.onesignal;

public class OSNotificationOpenResult {
    /**
     * The SDK's action field is absent in this stub.
     */
    public OSNotification notification;
}
