/*
 * Stand-in for the OneSignal SDK's notification (the SDK is not served by any registry; nothing
 * is sent or received): one payload, or a group of them when several were stacked together.
 */
package com.onesignal;

import java.util.List;

public class OSNotification {
    /**
     * The SDK's isAppInFocus, shown and displayType fields are absent in this stub.
     */
    public OSNotificationPayload payload;
    /** Null unless several notifications were grouped under one summary. */
    public List<OSNotificationPayload> groupedNotifications;
}
