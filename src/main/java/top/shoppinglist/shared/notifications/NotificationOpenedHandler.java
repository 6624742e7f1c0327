package top.shoppinglist.shared.notifications;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import top.shoppinglist.shared.activities.MainActivity;

/**
 * Handler for clicks on notifications from OneSignal.
 */
public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    /**
     * Used only to launch MainActivity; the activity is started with FLAG_ACTIVITY_NEW_TASK, so
     * this need not be an Activity context.
     */
    private final Context context;

    public NotificationOpenedHandler(Context context) {
        this.context = context;
    }

    /**
     * Start MainActivity with the list_id_extra extra so that the correct list
     * is opened. If there are multiple notifications for multiple lists,
     * MainActivity will be launched with the no_list_id value.
     * @param result OneSignal NotificationOpenedResult to parse.
     */
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // Create MainActivity intent
        Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from outside an Activity. CLEAR_TASK makes
        // MainActivity open fresh with the extra rather than reuse an old stack.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        List<OSNotificationPayload> groupedNotifications = result.notification.groupedNotifications;
        // A null group means a single notification was tapped.
        if (groupedNotifications != null) {
            /* Multiple notifications were grouped together. Go to list_id_extra
               only if all the grouped notifications are from the same list and
               none of them removed the user from the list or deleted it
               completely. */
            Set<String> groupedListIds = new HashSet<>();
            boolean leftOpenedList = false;

            for (OSNotificationPayload notification : groupedNotifications) {
                String action = notification.additionalData.optString("action");

                // One removal or deletion anywhere in the group means the list may no longer be
                // reachable, so the loop stops and no list is opened.
                if (action.equals("remove_user_from_list_action") || action.equals("delete_list_action")) {
                    leftOpenedList = true;
                    break;
                }

                String extraListId = notification.additionalData.optString("list_id_extra");
                // A missing id is added as an empty string, so it counts as one more distinct
                // list.
                groupedListIds.add(extraListId);
            }

            // For example, three notifications for lists A, A and B give a set of two, so
            // no_list_id is sent.
            if (groupedListIds.size() != 1 || leftOpenedList) {
                mainIntent.putExtra("list_id_extra", "no_list_id");
            } else {
                mainIntent.putExtra("list_id_extra", groupedListIds.iterator().next());
            }
        } else {
            /* One notification was clicked. Go to list_id_extra only if the
               action on the notification did not remove the user from the list
               or delete it completely. */
            JSONObject notificationData = result.notification.payload.additionalData;

            String action = notificationData.optString("action");
            // Unknown actions put no extra, leaving MainActivity with no list_id_extra at all.
            switch (action) {
                case "add_user_to_list_action":
                case "edit_item_action":
                case "delete_item_action":
                case "bought_item_action":
                    String listId = notificationData.optString("list_id_extra");
                    mainIntent.putExtra("list_id_extra", listId);
                    break;
                case "remove_user_from_list_action":
                case "delete_list_action":
                    mainIntent.putExtra("list_id_extra", "no_list_id");
                    break;
            }
        }

        // Launch the main activity
        context.startActivity(mainIntent);
    }
}
