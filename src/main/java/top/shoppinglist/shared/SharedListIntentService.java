/*
 * Brings one shared shopping list in step with the server after a change push. onHandleIntent
 * first loads the list's copy from the list_cache local pin, then fetches the server copy. A list
 * with no cached copy is pinned and announced as new; otherwise mergeItems combines server and
 * cached items, and the result is pinned and also uploaded when local edits win. The fields
 * cachedItems, cachedDeleted, cachedList and listChanged carry state from the cache lookup and the
 * merge into the nested callbacks, so the two fetches must finish in that order. Each outcome
 * passes the list on in a ListChangedEvent and may raise a notification carrying the list's
 * localId.
 */
package top.shoppinglist.shared;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import top.shoppinglist.shared.model.ShoppingList;

public class SharedListIntentService extends IntentService {
    /**
     * Items and deleted items of the pinned copy, read in the cache callback and compared against
     * the server's lists in mergeItems.
     */
    private List<HashMap<String, Object>> cachedItems;
    private List<HashMap<String, Object>> cachedDeleted;
    private ShoppingList cachedList;
    /**
     * Set by mergeItems when a cached item is newer or exists only on the device, meaning the
     * merged list has to be saved back; it is reset only after that pin completes.
     */
    private boolean listChanged = false;

    public SharedListIntentService() {
        super("top.shoppinglist.shared.SharedListIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String objectId = intent.getStringExtra("objectId");
        final String currentUser = intent.getStringExtra("currentUser");
                    // With no objectId nothing is fetched and the intent ends without effect.
                    if (objectId != null)
                        ShoppingList.getQuery().fromPin("list_cache").getInBackground(objectId, new GetCallback<ShoppingList>() {
                            @Override
                            public void done(ShoppingList list, ParseException e) {
                                // A list not yet pinned leaves cachedList null, which marks it
                                // below as new to this device, also after an earlier intent.
                                cachedList = null;
                                if (list != null) {
                                    cachedItems = list.getItems();
                                    cachedDeleted = list.getDeletedItems();
                                    cachedList = list;
                                }
                                // The server fetch runs inside the cache callback, so cachedList
                                // and cachedItems are already set when it compares against them.
                                ShoppingList.getQuery().getInBackground(objectId, new GetCallback<ShoppingList>() {
                                    @Override
                                    public void done(final ShoppingList list, ParseException e) {
                                        boolean changed = false;
                                        // On a fetch error nothing is pinned, announced or
                                        // counted.
                                        if (e == null) {
                                            String listName = list.getName();
                                            // A list without a text name falls back to
                                            // AppUtils.formatListName of its getNameNumber value.
                                            if (listName == null)
                                                listName = AppUtils.formatListName(list.getNameNumber());
                                            if (cachedList == null) {
                                                final String listNameCopy = listName;
                                                // A first sighting pins the server copy as the
                                                // cache; the event, notification and
                                                // AppUtils.onListAdded run in the pin callback,
                                                // after the copy is stored.
                                                list.pinInBackground("list_cache", new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException saveError) {
                                                        b.a.a.c.a().f(new ListChangedEvent(list));
                                                        showNotification(listNameCopy, currentUser, list.getLocalId(), getString(R.string.new_list), getString(R.string.new_list_big_text));
                                                        AppUtils.onListAdded(getApplicationContext());
                                                    }
                                                });
                                            }
                                            else {
                                                // Server items are scanned first, and cached and
                                                // server deletions are pooled so an item deleted on
                                                // either side is not brought back.
                                                List<HashMap<String, Object>> mergedItems = mergeItems(list.getItems(), cachedItems, list.getDeletedItems(), cachedDeleted);
                                                // Only a change in item count triggers the
                                                // notification: 5 cached items against 6 on the
                                                // server sets changed, while edits that keep the
                                                // count at 5 refresh the list silently.
                                                if (list.getItems().size() != cachedItems.size())
                                                    changed = true;
                                                // listChanged means at least one cached item won the
                                                // merge or existed only on the device, so the cached
                                                // object takes the merged items and is sent to the
                                                // server.
                                                if (listChanged) {
                                                    cachedList.setItems(mergedItems);
                                                    final boolean finalChanged1 = changed;
                                                    final String listNameCopy = listName;
                                                    cachedList.pinInBackground("list_cache", new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException saveError) {
                                                            // saveEventually queues the upload, so it goes
                                                            // through even if the device is offline now.
                                                            cachedList.saveEventually();
                                                            // Cleared here so the next intent does not start
                                                            // with a pending upload flag.
                                                            listChanged = false;
                                                            b.a.a.c.a().f(new ListChangedEvent(cachedList));
                                                            if (finalChanged1)
                                                                showNotification(listNameCopy, currentUser, cachedList.getLocalId(), getString(R.string.new_items_in_list), getString(R.string.new_items_in_list_big_text));
                                                        }
                                                    });
                                                }
                                                else {
                                                    final boolean finalChanged = changed;
                                                    final String listNameCopy = listName;
                                                    // When the server copy already holds everything, it
                                                    // replaces the cache as it is, and mergedItems is
                                                    // not used on this path.
                                                    list.pinInBackground("list_cache", new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException saveError) {
                                                            b.a.a.c.a().f(new ListChangedEvent(list));
                                                            if (finalChanged)
                                                                showNotification(listNameCopy, currentUser, list.getLocalId(), getString(R.string.new_items_in_list), getString(R.string.new_items_in_list_big_text));
                                                        }
                                                    });
                                                }
                                                // Called once per update, right after the pin is
                                                // started and before it finishes.
                                                AppUtils.onListUpdated(getApplicationContext());
                                            }
                                        }
                                    }
                                });
                            }
                        });
    }

    /**
     * localId travels as an extra on the tap intent; title formats the list name, and bigText
     * formats the list name then the user, the reverse of PushReceiver's expanded texts.
     */
    private void showNotification(String listName, String user, String id, String title, String bigText) {
        Intent resultIntent = new Intent(Intent.makeMainActivity(
                new ComponentName(this, MainActivity.class)));
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("localId", id);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_local_mall_white_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(String.format(title, listName))
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(String.format(bigText, listName, user)));
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 matches PushReceiver's notifications, so any of them replaces the one showing.
        mNotifyMgr.notify(0, builder.build());
    }

    // Merges server and cached items: the newer version of a shared item wins, new items that
    // were not deleted on either side are added, and listChanged marks local changes to upload.
    private List<HashMap<String, Object>> mergeItems(List<HashMap<String, Object>> serverItems, List<HashMap<String, Object>> cachedItems, List<HashMap<String, Object>> deleted, List<HashMap<String, Object>> deletedDeleted) {
        List<HashMap<String, Object>> mergedItems = new ArrayList<>();
        // The first pass keeps only items present on both sides, matched by localId: server upd
        // 100 against cached 100 keeps the server item, while cached 120 keeps the cached one and
        // sets listChanged.
        for (int i = 0; i < serverItems.size(); i++) {
            HashMap<String, Object> itemObj1 = serverItems.get(i);
            for (int j = 0; j < cachedItems.size(); j++) {
                HashMap<String, Object> itemObj2 = cachedItems.get(j);
                // Each item must carry a localId and a Long upd; a missing localId on the server
                // item throws NullPointerException.
                if (itemObj1.get("localId").equals(itemObj2.get("localId"))) {
                    if ((Long)itemObj1.get("upd") >= (Long)itemObj2.get("upd"))
                        mergedItems.add(itemObj1);
                    else {
                        listChanged = true;
                        mergedItems.add(itemObj2);
                    }
                    break;
                }
            }
        }
        // ids holds every item merged so far, so the next two passes add only items found on one
        // side.
        List<String> ids = new ArrayList<>();
        for (HashMap<String, Object> item : mergedItems)
            ids.add((String)item.get("localId"));
        List<HashMap<String, Object>> allDeleted = new ArrayList<>(deleted);
        allDeleted.addAll(deletedDeleted);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Copied into a new set because the set returned by getStringSet must not be modified in
        // place.
        Set<String> prid = new HashSet<>(pref.getStringSet("new_items_ids", new HashSet<String>()));
        // Server-only items not deleted anywhere are added and recorded under new_items_ids; they
        // do not set listChanged, since the server already has them.
        for (HashMap<String, Object> item : serverItems) {
            String id = (String)item.get("localId");
            if (!ids.contains(id) && isNotInList(item, allDeleted)) {
                mergedItems.add(item);
                prid.add((String)item.get("localId"));
            }
        }
        pref.edit().putStringSet("new_items_ids", prid).apply();
        // Cache-only items not deleted anywhere are kept, and listChanged marks the list for
        // upload.
        for (HashMap<String, Object> item : cachedItems) {
            String id = (String)item.get("localId");
            if (!ids.contains(id) && isNotInList(item, allDeleted)) {
                listChanged = true;
                mergedItems.add(item);
            }
        }
        return mergedItems;
    }

    /**
     * Linear scan by localId; an empty deleted list gives true.
     */
    private boolean isNotInList(HashMap<String, Object> object, List<HashMap<String, Object>> deleted) {
        for (HashMap<String, Object> objectDel : deleted) {
            if (objectDel.get("localId").equals(object.get("localId")))
                return false;
        }
        return true;
    }

    /**
     * Carries the list that was just pinned, either the server copy or the merged cached copy.
     */
    public static class ListChangedEvent {
        public final ShoppingList list;

        public ListChangedEvent(ShoppingList list) {
            this.list = list;
        }
    }
}
