package top.shoppinglist.shared.widget;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.ShoppingList;
import top.shoppinglist.shared.model.User;
import top.shoppinglist.shared.json.ItemData;
import top.shoppinglist.shared.json.ListData;
import top.shoppinglist.shared.json.ListIndex;

/**
 * This service handles updating the widget content, by running in background
 * and getting data from the backend.
 */
public class GetListIntentService extends IntentService {

    private SharedPreferences preferences;
    /**
     * These are read once per service instance. A sign-in or sign-out after creation is not seen
     * until the next instance.
     */
    private final DatabaseReference database = FirebaseDatabase.getInstance().getReference();
    private final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    private String playerId;

    public GetListIntentService() {
        super("GetListIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Re-read on every intent because the helper methods below all depend on this field being
        // set.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        switch (intent.getAction()) {
            case "top.shoppinglist.shared.action.SHOW_LIST_ACTION":
                refreshWidgetList();
                break;
            case "top.shoppinglist.shared.action.CLICK_ITEM_ACTION":
                // Get player ID for notifying other users
                OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                    @Override
                    public void idsAvailable(String pid, String pushToken) {
                        playerId = pid;
                    }
                });

                String clickedItemId = intent.getStringExtra("clicked_item_id_extra");
                toggleItemBought(clickedItemId);
        }
    }

    /**
     * Check if the current list saved in the widget is still valid and toggle
     * whether the item has been bought in the backend.
     * @param clickedItemId the item whose bought flag to toggle in the backend.
     */
    private void toggleItemBought(final String clickedItemId) {
        // Without a selected list the click cannot be mapped to an item path, so the widget is
        // only refreshed.
        final String currentListId = preferences.getString("appwidget_current_list_id",
                "no_current_list_in_prefs");

        if (!currentListId.equals("no_current_list_in_prefs")) {
            DatabaseReference itemRef = database.child("lists")
                    .child(currentListId)
                    .child("items")
                    .child(clickedItemId);
            itemRef.keepSynced(true);
            itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    refreshWidgetList();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // If the item no longer exists, the widget is refreshed instead of recreating
                    // the item.
                    if (dataSnapshot.getValue() != null) {
                        final ShoppingItem item = dataSnapshot.getValue(ShoppingItem.class);
                        // Toggle the flag: a bought item becomes unbought and the reverse. The
                        // other users are notified with the new state.
                        if (item.isBought()) {
                            item.setBought(false);
                        } else {
                            item.setBought(true);
                        }
                        dataSnapshot.getRef().setValue(item);

                        // Notify the other users of the list
                        DatabaseReference listRef = database.child("lists").child(currentListId);
                        listRef.keepSynced(true);
                        listRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    ShoppingList list = dataSnapshot.getValue(ShoppingList.class);
                                    // Every member of the list is looked up, including the current
                                    // user. Their own installation is skipped later by comparing
                                    // with playerId.
                                    for (String userId : list.users.keySet()) {
                                        DatabaseReference userRef = database.child("users").child(userId);
                                        userRef.keepSynced(true);
                                        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }

                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.getValue() != null) {
                                                    User otherUser = dataSnapshot.getValue(User.class);
                                                    notifyOtherUsers(otherUser, currentListId, item);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });

                        // Update the widget with the newly changed list
                        refreshWidgetList();
                    } else {
                        refreshWidgetList();
                    }
                }
            });
        } else {
            // No list is shown in the widget
            refreshWidgetList();
        }
    }

    /**
     * Notify other users that this user has bought a item in this list using
     * OneSignal.
     * @param otherUser the user's installations to notify.
     * @param listId the shared list that the item was bought from.
     * @param item the item that was bought or not bought.
     */
    private void notifyOtherUsers(User otherUser, String listId, ShoppingItem item) {
        // All four are needed: targets, the sender's own id to exclude, and a signed-in,
        // non-anonymous name for the message text.
        if (otherUser.installations != null && playerId != null
                && currentUser != null && !currentUser.isAnonymous()) {

            // The list name in the message comes from the widget's cached copy, not from the
            // database.
            String listJson = preferences.getString("appwidget_list", null);
            if (listJson == null) {
                // No list is saved for the widget
                return;
            }

            ListData listData = new ListData(listJson);
            String bigText;

            if (item.isBought()) {
                bigText = String.format(
                        getString(R.string.bought_item_in_list_big_text),
                        currentUser.getDisplayName(),
                        item.getName(),
                        listData.name);
            } else {
                bigText = String.format(
                        getString(R.string.not_bought_item_in_list_big_text),
                        currentUser.getDisplayName(),
                        item.getName(),
                        listData.name);
            }

            // Make JSON array of the player id's of other installations
            JSONArray installationIds = new JSONArray();
            // Excludes this device so the user who tapped the item is not notified of their own
            // change.
            for (String id : otherUser.installations.keySet()) {
                if (!id.equals(playerId)) {
                    installationIds.put(id);
                }
            }

            // Only send a notification if there is at least one installation
            if (installationIds.length() > 0) {
                sendListNotification(installationIds, listId, bigText);
            }
        }
    }

    /**
     * Notify the players using the OneSignal service.
     * @param installationIds JSONArray of the installation IDs in the
     *                        include_player_ids field of the notification.
     * @param listId the list ID to use as extra when starting MainActivity.
     * @param bigText the notification big text.
     */
    private void sendListNotification(JSONArray installationIds, String listId, String bigText) {
        try {
            // Notification field include_player_ids
            JSONObject notification = new JSONObject();
            // The payload keys follow the OneSignal create-notification format; contents carries
            // only English text.
            notification.put("include_player_ids", installationIds);

            // Notification field contents
            JSONObject contents = new JSONObject();
            contents.put("en", bigText);

            notification.put("contents", contents);

            // Add action and key-value data
            JSONObject dataObject = new JSONObject();
            // The action is always bought_item_action, even when the item was unmarked. Receivers
            // filter and route on this value.
            dataObject.put("action", "bought_item_action");
            dataObject.put("list_id_extra", listId);

            notification.put("data", dataObject);

            // create notification group
            notification.put("android_group", "SSL_notifications");

            // Group summary
            JSONObject groupSummary = new JSONObject();
            groupSummary.put("en", getString(R.string.changes_in_lists));
            notification.put("android_group_message", groupSummary);

            // Finally send notification via OneSignal
            OneSignal.postNotification(notification, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear the saved list for the widget and remove any listId from the list of
     * all the user's lists.
     * @param listId the list listId that will be removed from the user's data.
     */
    private void removeListFromWidget(String listId) {
        // The selection and the cached list are cleared before the index is touched, so the widget
        // falls back to its default list.
        preferences.edit()
                .remove("appwidget_current_list_id")
                .remove("appwidget_list")
                .apply();

        String indexJson = preferences.getString("appwidget_all_lists", null);
        if (indexJson != null) {
            ListIndex index = new ListIndex(indexJson);
            boolean found = false;
            int i = 0;

            for (HashMap<String, String> map : index.lists) {
                // Only the first matching entry is removed. Entries are assumed to carry a
                // non-null key.
                if (map.get("key").equals(listId)) {
                    found = true;
                    break;
                }
                i++;
            }
            if (found) {
                // Remove HashMap with this list id from index
                index.lists.remove(i);
                preferences.edit().putString("appwidget_all_lists", index.toJSONString()).apply();
            }
        }

        AppUtils.sendShowListBroadcast(getApplicationContext());
    }

    /**
     * Retrieve the new values of the list with id listId from the database and
     * save it in the widget shared preferences.
     * @param listId id of the widget list to sync.
     */
    private void loadListIntoWidget(final String listId) {
        DatabaseReference listRef = database.child("lists").child(listId);
        listRef.keepSynced(true);
        listRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Remove the list from the widget
                removeListFromWidget(listId);
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    final ShoppingList shoppingList = dataSnapshot.getValue(ShoppingList.class);
                    shoppingList.reference = dataSnapshot.getRef();

                    String index;
                    // Values 0 to 2 choose the ordering index. Any other stored value falls back
                    // to category order.
                    switch (preferences.getInt("sort_order", 0)) {
                        case 0:
                            index = "orderByCategoryIndex";
                            break;
                        case 1:
                            index = "orderByNameIndex";
                            break;
                        case 2:
                            index = "manualOrderIndex";
                            break;
                        default:
                            index = "orderByCategoryIndex";
                    }

                    // The items are re-read with this ordering so the widget rows keep the user's
                    // chosen sort.
                    Query orderBy = dataSnapshot.getRef().child("items").orderByChild(index);
                    orderBy.keepSynced(true);
                    orderBy.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            removeListFromWidget(listId);
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            ArrayList<ItemData> itemsData = new ArrayList<>();
                            // An empty result still saves a list with no items, and the widget
                            // then shows its empty view.
                            for (DataSnapshot item : dataSnapshot.getChildren()) {
                                ShoppingItem shoppingItem = item.getValue(ShoppingItem.class);
                                shoppingItem.reference = item.getRef();
                                itemsData.add(new ItemData(shoppingItem));
                            }

                            ListData listData = new ListData(shoppingList, itemsData);
                            preferences.edit().putString("appwidget_list", listData.toJSONString())
                                    .apply();

                            AppUtils.sendShowListBroadcast(getApplicationContext());
                        }
                    });
                } else {
                    removeListFromWidget(listId);
                }
            }
        });
    }

    /**
     * Refresh the widget content with the new data from the backend.
     */
    private void refreshWidgetList() {
        final String currentListId = preferences.getString("appwidget_current_list_id",
                "no_current_list_in_prefs");

        // The sentinel default marks that no list is selected, or the user has just logged out.
        if (currentListId.equals("no_current_list_in_prefs")) {
            /* There was either no list selected to show in the widget or the
               user had just logged out */

            // Clear the saved list if it is still there
            preferences.edit().remove("appwidget_list").apply();

            AppUtils.sendShowListBroadcast(getApplicationContext());
        } else {
            // With no signed-in user nothing is updated and the widget keeps showing its old
            // content.
            if (currentUser != null) {
                // Check if the list still exists by checking if user in it
                final DatabaseReference userLists = database.child("userLists").child(currentUser.getUid());
                userLists.keepSynced(true);
                userLists.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        removeListFromWidget(currentListId);
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Membership is checked through userLists rather than the list itself, so
                        // a list the user left is dropped even if it still exists.
                        if (dataSnapshot.getValue() != null) {
                            boolean hasList = false;
                            for (DataSnapshot list : dataSnapshot.getChildren()) {
                                if (list.getRef().getKey().equals(currentListId)) {
                                    hasList = true;
                                    break;
                                }
                            }

                            if (hasList) {
                                loadListIntoWidget(currentListId);
                            } else {
                                // Remove list because it does not exist anymore
                                removeListFromWidget(currentListId);
                            }
                        } else {
                            // User has no lists
                            removeListFromWidget(currentListId);
                        }
                    }
                });
            }
        }
    }
}
