package top.shoppinglist.shared.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;

import top.shoppinglist.shared.R;
import top.shoppinglist.shared.activities.ChooseListActivity;
import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.model.ShoppingList;
import top.shoppinglist.shared.json.ItemData;
import top.shoppinglist.shared.json.ListData;
import top.shoppinglist.shared.json.ListIndex;

/**
 * Provider for BroadcastReceiver callbacks depending on the events that happen
 * to the widget.
 */
public class ShoppingListsAppWidgetProvider extends AppWidgetProvider {

    /**
     * Create a dummy list to display in the widget when the user has either
     * no list or they are logged out.
     * @param context Context for getting the string resources.
     * @return the default widget ListData.
     */
    private ListData createDefaultWidgetList(Context context) {
        // colorKey 0 selects the first spectrum colour. The key no_list_id makes a tap open
        // MainActivity without a list.
        ShoppingList list = new ShoppingList();
        list.name = context.getString(R.string.app_name);
        list.colorKey = 0;
        list.updatedAt = 0L;
        list.users = new HashMap<>();

        ListData listData = new ListData(list, new ArrayList<ItemData>());
        listData.key = "no_list_id";

        return listData;
    }

    /**
     * Update the widget views and set any properties.
     * @param context the panel displaying the widget.
     * @param appWidgetManager the manager that updates widget views.
     * @param appWidgetId the widget to update.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Get shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Construct RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);

        // Set color of background
        int backgroundColor = preferences.getInt("appwidget_background_color", Color.TRANSPARENT);
        remoteViews.setInt(R.id.appwidget_list, "setBackgroundColor", backgroundColor);

        // Set color of header buttons
        int headerTextColor = preferences.getInt("appwidget_header_text_color", Color.BLACK);
        remoteViews.setTextColor(R.id.prev_btn, headerTextColor);
        remoteViews.setTextColor(R.id.name_btn, headerTextColor);
        remoteViews.setTextColor(R.id.next_btn, headerTextColor);

        // Populate text views
        ListData listData;
        String listJson = preferences.getString("appwidget_list", null);
        if (listJson != null) {
            listData = new ListData(listJson);
        } else {
            // No list is saved for the widget
            listData = createDefaultWidgetList(context);
        }

        remoteViews.setTextViewText(R.id.name_btn, listData.name);
        if (listData.isShared) {
            remoteViews.setTextViewCompoundDrawables(R.id.name_btn, 0, 0, R.drawable.ic_people_24dp, 0);
        } else {
            remoteViews.setTextViewCompoundDrawables(R.id.name_btn, 0, 0, 0, 0);
        }

        // Set color on header background
        int color;
        if (preferences.getBoolean("appwidget_show_list_color", true)) {
            // colorKey indexes spectrum_colors directly, so it must stay within that array's
            // length.
            color = context.getResources().getIntArray(R.array.spectrum_colors)[listData.colorKey];
            remoteViews.setInt(R.id.appwidget_header, "setBackgroundColor", color);
        } else {
            color = preferences.getInt("appwidget_header_background_color", Color.TRANSPARENT);
            remoteViews.setInt(R.id.appwidget_header, "setBackgroundColor", color);
        }

        // On clicking a list title we should go to the current list
        Intent mainIntent = new Intent(Intent.makeMainActivity(
                new ComponentName(context, MainActivity.class)));
        // NEW_TASK is needed to start an activity from a widget. CLEAR_TASK makes MainActivity
        // reopen with this list's extra.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.putExtra("list_id_extra", listData.key);
        PendingIntent switchToListPendingIntent = PendingIntent.getActivity(context, 0,
                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.name_btn, switchToListPendingIntent);

        // Set RemoteViewsService to ListView in widget layout
        Intent serviceIntent = new Intent(context, ShoppingListWidgetService.class);
        // Putting the intent's own URI in its data makes otherwise equal intents distinct, so each
        // PendingIntent and adapter is not merged with another.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.list, serviceIntent);
        // Set the empty view to be displayed if the collection is empty
        remoteViews.setEmptyView(R.id.list, R.id.empty_view);

        // Set pending intent template to handle ListView item clicks
        Intent itemClickIntent = new Intent(context, ShoppingListsAppWidgetProvider.class);
        itemClickIntent.setAction("top.shoppinglist.shared.action.CLICK_ITEM_ACTION");
        // The list rows fill this template with clicked_item_id_extra, and onReceive forwards it
        // to the service.
        itemClickIntent.setData(Uri.parse(itemClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent itemClickPendingIntent = PendingIntent.getBroadcast(context, 0,
                itemClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.list, itemClickPendingIntent);

        // On clicking the all lists button go to ChooseListActivity
        Intent chooseListIntent = new Intent(Intent.makeMainActivity(
                new ComponentName(context, ChooseListActivity.class)));
        chooseListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent chooseListPendingIntent = PendingIntent.getActivity(context, 0,
                chooseListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.all_lists_btn, chooseListPendingIntent);

        // On clicking the refresh button refresh the items
        Intent refreshListIntent = new Intent(context, ShoppingListsAppWidgetProvider.class);
        refreshListIntent.setAction("top.shoppinglist.shared.action.REFRESH_ACTION");
        refreshListIntent.setData(Uri.parse(refreshListIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent refreshListPendingIntent = PendingIntent.getBroadcast(context, 0,
                refreshListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.refresh, refreshListPendingIntent);

        // Populate switch buttons
        String indexJson = preferences.getString("appwidget_all_lists", null);
        if (indexJson != null) {
            ListIndex listIndex = new ListIndex(indexJson);

            // The index is the ordered list of lists the widget can step through; its switch
            // buttons point to neighbours in that order.
            switch (listIndex.lists.size()) {
                case 0:
                case 1:
                    // At most one list in widget so hide switch buttons
                    remoteViews.setViewVisibility(R.id.prev_btn, View.GONE);
                    remoteViews.setViewVisibility(R.id.next_btn, View.GONE);
                    break;
                case 2:
                    // If there are two lists in the widget, only show the button to the other one
                    if (listIndex.lists.get(0).get("key").equals(listData.key)) {
                        remoteViews.setViewVisibility(R.id.prev_btn, View.GONE);
                        remoteViews.setViewVisibility(R.id.next_btn, View.VISIBLE);
                        remoteViews.setTextViewText(R.id.next_btn,
                                listIndex.lists.get(1).get("name"));
                        setSwitchButtonIntent(context, remoteViews, R.id.next_btn,
                                listIndex.lists.get(1).get("key"));
                    } else {
                        remoteViews.setViewVisibility(R.id.prev_btn, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.next_btn, View.GONE);
                        remoteViews.setTextViewText(R.id.prev_btn,
                                listIndex.lists.get(0).get("name"));
                        setSwitchButtonIntent(context, remoteViews, R.id.prev_btn,
                                listIndex.lists.get(0).get("key"));
                    }
                    break;
                default:
                    // More than two lists
                    int lastPosition = listIndex.lists.size() - 1;
                    int i = 0;

                    // If the current key is not in the index, the buttons keep their layout
                    // defaults and get no new intents.
                    for (HashMap<String, String> map : listIndex.lists) {
                        if (map.get("key").equals(listData.key)) {
                            if (i == 0) {
                                /* This list is the first one, so only show the
                                   next button. */
                                remoteViews.setViewVisibility(R.id.prev_btn, View.GONE);
                                remoteViews.setViewVisibility(R.id.next_btn, View.VISIBLE);

                                HashMap<String, String> next = listIndex.lists.get(i + 1);
                                remoteViews.setTextViewText(R.id.next_btn, next.get("name"));
                                setSwitchButtonIntent(context, remoteViews, R.id.next_btn,
                                        next.get("key"));
                            } else if (i == lastPosition) {
                                /* This list is the last one, so only show the
                                   previous button */
                                remoteViews.setViewVisibility(R.id.prev_btn, View.VISIBLE);
                                remoteViews.setViewVisibility(R.id.next_btn, View.GONE);

                                HashMap<String, String> prev = listIndex.lists.get(i - 1);
                                remoteViews.setTextViewText(R.id.prev_btn, prev.get("name"));
                                setSwitchButtonIntent(context, remoteViews, R.id.prev_btn,
                                        prev.get("key"));
                            } else {
                                // This list is in the middle, so two neighbors
                                remoteViews.setViewVisibility(R.id.prev_btn, View.VISIBLE);
                                remoteViews.setViewVisibility(R.id.next_btn, View.VISIBLE);

                                HashMap<String, String> prev = listIndex.lists.get(i - 1);
                                HashMap<String, String> next = listIndex.lists.get(i + 1);
                                remoteViews.setTextViewText(R.id.prev_btn, prev.get("name"));
                                remoteViews.setTextViewText(R.id.next_btn, next.get("name"));

                                setSwitchButtonIntent(context, remoteViews, R.id.prev_btn,
                                        prev.get("key"));
                                setSwitchButtonIntent(context, remoteViews, R.id.next_btn,
                                        next.get("key"));
                            }
                            break;
                        }
                        i++;
                    }
                    break;
            }
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        // Change data in ListView
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
    }

    private void setSwitchButtonIntent(Context context, RemoteViews remoteViews, int resId,
                                       String targetKey) {
        Intent switchToListIntent = new Intent(context, ShoppingListsAppWidgetProvider.class);
        switchToListIntent.setAction("top.shoppinglist.shared.action.SWITCH_LIST_ACTION");
        // The target id travels as an extra. The data URI below includes the extras, so each
        // target gets its own PendingIntent despite request code 0.
        switchToListIntent.putExtra("list_id_extra", targetKey);
        switchToListIntent.setData(Uri.parse(switchToListIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent switchToListPendingIntent = PendingIntent.getBroadcast(context, 0,
                switchToListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(resId, switchToListPendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still dispatches the standard widget broadcasts such as updates, which
        // reach onUpdate.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, ShoppingListsAppWidgetProvider.class));

        // Custom actions come from this class's own PendingIntents. The item click is forwarded
        // because toggling needs background database work.
        switch (intent.getAction()) {
            case "top.shoppinglist.shared.action.CLICK_ITEM_ACTION":
                String clickedItemId = intent.getStringExtra("clicked_item_id_extra");

                // Notify the service that an item was clicked
                Intent clickItemIntent = new Intent(context, GetListIntentService.class);
                clickItemIntent.setAction("top.shoppinglist.shared.action.CLICK_ITEM_ACTION");
                clickItemIntent.putExtra("clicked_item_id_extra", clickedItemId);
                context.startService(clickItemIntent);
                break;
            case "top.shoppinglist.shared.action.SHOW_LIST_ACTION":
                for (int appWidgetId : appWidgetIds) {
                    updateWidget(context, appWidgetManager, appWidgetId);
                }
                break;
            case "top.shoppinglist.shared.action.REFRESH_ACTION":
                // A refresh goes through the service, which reloads the data and then redraws
                // every widget.
                onUpdate(context, appWidgetManager, appWidgetIds);
                break;
            case "top.shoppinglist.shared.action.SWITCH_LIST_ACTION":
                String listId = intent.getStringExtra("list_id_extra");

                // Save the selected list in preferences
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The new selection is stored before the service runs, because the service reads
                // it from preferences.
                preferences.edit().putString("appwidget_current_list_id", listId).apply();

                onUpdate(context, appWidgetManager, appWidgetIds);
                break;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Call service to get the new list into the widget
        Intent getListIntent = new Intent(context, GetListIntentService.class);
        // Widgets are not redrawn here; the service redraws them once the data is loaded.
        getListIntent.setAction("top.shoppinglist.shared.action.SHOW_LIST_ACTION");
        context.startService(getListIntent);
    }
}
