/*
 * Handles Parse push messages for shared lists by reading the JSON payload from the intent's
 * com.parse.Data extra and dispatching on its action field. A changed list is handed to
 * SharedListIntentService with the list's objectId and the user who made the change. A deleted
 * list, or the user's exclusion from one, raises a local notification that opens MainActivity. Any
 * other action falls back to Parse's own push handling, and both notification helpers post under
 * id 0, so each replaces the previous one.
 */
package top.shoppinglist.shared;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends ParsePushBroadcastReceiver {
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        JSONObject data;
        // A payload that fails to parse is logged and dropped, so no action runs and the default
        // Parse handling is skipped as well.
        try {
            data = new JSONObject(intent.getStringExtra("com.parse.Data"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A missing action becomes the empty string, which matches no case and reaches the default
        // branch.
        switch (data.optString("action", "")) {
            case "list_changed":
                Intent service = new Intent(context, SharedListIntentService.class);
                // objectId defaults to null, which SharedListIntentService treats as nothing to
                // fetch.
                service.putExtra("objectId", data.optString("objectId", null));
                service.putExtra("currentUser", data.optString("currentUser", ""));
                context.startService(service);
                break;
            case "list_deleted":
                // listName may arrive as a number or as text: optLong gives 0 when the value is
                // absent or not numeric, so the raw string is used then, while a numeric value
                // such as 3 is passed through AppUtils.formatListName.
                String name = data.optLong("listName", 0) == 0 ?
                        data.optString("listName", "") :
                        AppUtils.formatListName(data.optLong("listName", 0));
                showDeletedNotification(context, name, data.optString("currentUser", ""));
                break;
            case "excluded_from_list":
                showExcludedNotification(context,
                        data.optString("listName", ""),
                        data.optString("user", ""));
                break;
            default:
                // Unknown actions go to ParsePushBroadcastReceiver's own handling.
                super.onPushReceive(context, intent);
        }
    }

    private void showExcludedNotification(Context context, String listName, String user) {
        // The tap intent starts MainActivity the way the launcher does, and NEW_TASK with
        // CLEAR_TASK replaces any existing task for it.
        Intent resultIntent = new Intent(Intent.makeMainActivity(
                new ComponentName(context, MainActivity.class)));
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent for
        // MainActivity and replaces its extras with this intent's.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_local_mall_white_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(String.format(context.getString(R.string.excluding_from_list), listName))
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(String.format(context.getString(R.string.excluding_from_list_big_text), user, listName)));
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every list notification in these classes uses id 0, so a newer one replaces the one
        // showing.
        mNotifyMgr.notify(0, builder.build());
    }

    /**
     * Built the same way as showExcludedNotification but with the deleted-list strings, and the
     * expanded text again formats the user before the list name.
     */
    private void showDeletedNotification(Context context, String listName, String user) {
        Intent resultIntent = new Intent(Intent.makeMainActivity(
                new ComponentName(context, MainActivity.class)));
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_local_mall_white_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(String.format(context.getString(R.string.deleted_list_notification), listName))
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(String.format(context.getString(R.string.deleted_list_notification_big_text), user, listName)));
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(0, builder.build());
    }
}
