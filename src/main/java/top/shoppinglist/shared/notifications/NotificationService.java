package top.shoppinglist.shared.notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.util.Set;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;

/**
 * Extension of OneSignal's NotificationExtenderService to filter out
 * notifications that the user does not want to receive.
 */
public class NotificationService extends NotificationExtenderService {

    /**
     * Filter out any notifications for actions that are disabled by the user.
     * @param notification The notification to filter.
     * @return true if should filter out the notification or false if should display it.
     */
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        // Stays false for any action not listed in the switch, so unknown actions are always
        // shown.
        boolean filterOut = false;

        // Only allow notification for authenticated users
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Signed-out and anonymous users never see these notifications, whatever their preferences
        // say.
        if (currentUser == null || currentUser.isAnonymous()) {
            return true;
        }

        String action = notification.payload.additionalData.optString("action");
        // Only these six actions are checked against preferences; the five that change list
        // contents also refresh the widgets first.
        switch (action) {
            case "add_user_to_list_action":
                filterOut = isActionMuted(action);
                break;
            case "remove_user_from_list_action":
            case "delete_list_action":
            case "edit_item_action":
            case "delete_item_action":
            case "bought_item_action":
                // Refresh the widgets and filter out depending on preferences
                AppUtils.sendWidgetUpdate(getApplicationContext());
                filterOut = isActionMuted(action);
                break;
        }

        return filterOut;
    }

    /**
     * Check if the notifications for this action have been muted/disabled from
     * the preferences page.
     * @param action The action to check.
     * @return true if the action is muted or false otherwise.
     */
    private boolean isActionMuted(String action) {
        // The stored set lists the actions the user wants. An action absent from it counts as
        // muted, so this returns true to filter it out.
        boolean muted = false;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        Set<String> subscriptions = preferences
                .getStringSet("notifications_subscription", null);

        // Before the preference has ever been saved the set is null, and every action is shown.
        if (subscriptions != null) {
            String subscriptionValue = getSubscriptionValue(action);
            // Null means the action has no entry in notificationValues, so it is never muted.
            if (subscriptionValue != null) {
                muted = !subscriptions.contains(subscriptionValue);
            }
        }

        return muted;
    }

    /**
     * Get the value from the notifications list in the preferences page
     * corresponding to this action.
     * @param action The action to get value of.
     * @return the stored string value for this action.
     */
    private String getSubscriptionValue(String action) {
        // The array order must match the switch below: indices 0 to 5 map to the six actions in
        // this order. Reordering the resource silently remaps the mutes.
        String[] notifications = getApplicationContext().getResources()
                .getStringArray(R.array.notificationValues);

        String value = null;
        switch (action) {
            case "add_user_to_list_action":
                value = notifications[0];
                break;
            case "remove_user_from_list_action":
                value = notifications[1];
                break;
            case "delete_list_action":
                value = notifications[2];
                break;
            case "edit_item_action":
                value = notifications[3];
                break;
            case "delete_item_action":
                value = notifications[4];
                break;
            case "bought_item_action":
                value = notifications[5];
                break;
        }
        // Null for any action not listed, which callers treat as not muted.
        return value;
    }
}
