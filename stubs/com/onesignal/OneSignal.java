/*
 * Stand-in for the OneSignal SDK, which no package registry serves. Nothing is sent or received:
 * posted notifications are only kept in a list (getPostedNotifications), the player id is a random
 * UUID kept in the app's shared preferences, and the display, vibrate and sound settings are
 * accepted and have nothing to act on.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    /** Collects the settings of startInit; init() makes them current. */
    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler openedHandler;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }

    private static final String PREFS_NAME = "OneSignal";
    private static final String PLAYER_ID_KEY = "player_id";

    private static Context appContext;
    private static NotificationOpenedHandler notificationOpenedHandler;
    private static final List<IdsAvailableHandler> pendingIdsHandlers = new ArrayList<>();
    private static final List<JSONObject> postedNotifications =
            Collections.synchronizedList(new ArrayList<JSONObject>());

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    private static void init(Builder builder) {
        List<IdsAvailableHandler> waiting;
        synchronized (OneSignal.class) {
            appContext = builder.context.getApplicationContext();
            notificationOpenedHandler = builder.openedHandler;
            waiting = new ArrayList<>(pendingIdsHandlers);
            pendingIdsHandlers.clear();
        }
        // Handlers that asked before init get the id now.
        for (IdsAvailableHandler handler : waiting) {
            idsAvailable(handler);
        }
    }

    /**
     * Calls the handler at once with this install's player id (made and saved on first use) and
     * no push token, as no push service is reached. Before init() the handler waits for it.
     */
    public static void idsAvailable(IdsAvailableHandler handler) {
        String playerId;
        synchronized (OneSignal.class) {
            if (appContext == null) {
                pendingIdsHandlers.add(handler);
                return;
            }
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            playerId = prefs.getString(PLAYER_ID_KEY, null);
            if (playerId == null) {
                playerId = UUID.randomUUID().toString();
                prefs.edit().putString(PLAYER_ID_KEY, playerId).commit();
            }
        }
        handler.idsAvailable(playerId, null);
    }

    /** Keeps the notification (create-notification format) in the posted list; delivers nothing. */
    public static void postNotification(JSONObject json, PostNotificationResponseHandler handler) {
        // This stub never calls the handler, unlike the SDK, which calls onSuccess or onFailure
        // once the API answers.
        postedNotifications.add(json);
    }

    /** Everything posted so far, oldest first (a live list: tests may read or clear it). */
    public static List<JSONObject> getPostedNotifications() {
        return postedNotifications;
    }

    public static NotificationOpenedHandler getNotificationOpenedHandler() {
        // This stub never calls the opened handler; the SDK calls it when a notification is
        // opened.
        return notificationOpenedHandler;
    }

    public static void enableVibrate(boolean enable) {
    }

    public static void enableSound(boolean enable) {
    }
}
