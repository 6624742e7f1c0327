/*
 * Stand-in for the OneSignal SDK's notification payload (the SDK is not served by any registry;
 * nothing is sent or received): the contents of one notification.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    /**
     * The SDK's notificationID, launchURL and other payload fields are absent in this stub.
     */
    public String title;
    public String body;
    /** The "data" object of the posted notification (action, list_id_extra...). */
    public JSONObject additionalData;
}
