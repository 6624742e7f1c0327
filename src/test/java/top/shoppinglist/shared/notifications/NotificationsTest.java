/*
 * Tests how changes to a shared list become OneSignal notifications and how incoming ones are
 * filtered and opened. setUp signs alice in and stores this device's OneSignal id among her
 * installations, next to "alice-tablet". It writes bob with "bob-phone", a list "party" holding
 * the item milk that both share, and a notification delay preference of 2. The tests then change
 * the list through the UI or the widget service and compare the posted JSON, reduced by describe
 * and sent. They also call NotificationService and the app's registered opened-handler directly.
 * start() creates the activity, and close() destroys it both in the middle of a test and after
 * each test.
 */
package top.shoppinglist.shared.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import top.shoppinglist.shared.R;
import top.shoppinglist.shared.TestData;
import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.fragments.ListFragment;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.ShoppingList;
import top.shoppinglist.shared.widget.GetListIntentService;

/**
 * Notifications: alice (signed in on this device and on a tablet) shares the list "party" with bob; her
 * changes go to the tablet and to bob's phone through the OneSignal stand-in, which keeps what was
 * posted. The tests play OneSignal's part when a notification arrives or is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private String device;
    private String alice;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestData.reset();
        app = RuntimeEnvironment.getApplication();
        // The id handed to this callback becomes this device's installation in alice's user
        // record. The expected recipients below never include it: changes go to her tablet and to
        // bob's phone only.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                device = userId;
            }
        });
        // The next line reads the uid at once, so the sign-in has to complete without waiting on
        // the looper.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@example.com", "");
        alice = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference root = TestData.root();
        root.child("users").child(alice).setValue(user("alice@example.com", "alice", device, "alice-tablet"));
        root.child("users").child("bob").setValue(user("bob@example.com", "bob", "bob-phone"));
        Map<String, Boolean> members = new HashMap<>();
        members.put(alice, true);
        members.put("bob", true);
        Map<String, ShoppingItem> items = new HashMap<>();
        items.put("milk", new ShoppingItem("Milk", 1, 1, "", "", "Dairy", false, "", "000"));
        root.child("lists").child("party").setValue(new ShoppingList("Party", 1, 1, items, 0, members));
        root.child("userLists").child(alice).child("party").setValue(true);
        root.child("userLists").child("bob").child("party").setValue(true);
        // The first test shows what this value does: changes are sent two seconds after the last
        // change. commit() writes synchronously, so the app reads the value from the very first
        // change.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("send_notifications_offset", 2).commit();
        TestData.idle();
    }

    /**
     * Builds a user record in which installations maps each installation id to true. Notifications
     * for a user are addressed to these ids.
     */
    private static Map<String, Object> user(String email, String name, String... installations) {
        Map<String, Object> user = new HashMap<>();
        user.put("email", email);
        user.put("name", name);
        Map<String, Boolean> ids = new HashMap<>();
        for (String id : installations) ids.put(id, true);
        user.put("installations", ids);
        return user;
    }

    private static List<JSONObject> posted() {
        return OneSignal.getPostedNotifications();
    }

    /** "action list_id_extra [player ids]" of a posted notification. */
    private static String describe(JSONObject n) throws Exception {
        JSONArray ids = n.getJSONArray("include_player_ids");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) list.add(ids.getString(i));
        Collections.sort(list);
        JSONObject data = n.getJSONObject("data");
        return data.getString("action") + " " + data.getString("list_id_extra") + " " + list;
    }

    /** Every posted notification described, sorted (for changes sent from several reads). */
    private static List<String> sent() throws Exception {
        List<String> sent = new ArrayList<>();
        for (JSONObject n : posted()) sent.add(describe(n));
        Collections.sort(sent);
        return sent;
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due on the way,
     * including the app's delayed sends.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles first, so a dialog shown from a posted callback already exists when it is fetched.
     */
    private static AlertDialog latestDialog() {
        TestData.idle();
        return TestData.dialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestData.idle();
    }

    /** Swipes the row as ItemTouchHelper reports a finished swipe. */
    private static void swipe(RecyclerView recycler, int position, int direction) throws Exception {
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        decorations.setAccessible(true);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        for (Object decoration : (List<?>) decorations.get(recycler)) {
            if (decoration instanceof ItemTouchHelper) {
                ((ItemTouchHelper.Callback) callback.get(decoration))
                        .onSwiped(recycler.findViewHolderForAdapterPosition(position), direction);
            }
        }
        TestData.idle();
    }

    /** Starts MainActivity as the launcher or a notification would. */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestData.idle();
        return controller.get();
    }

    /** Leaves the screen, so that its database listeners go. */
    @After
    public void close() {
        // Setting the controller to null lets a test call close() itself without @After destroying
        // the same activity a second time.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void listChangesGoToOtherDevicesAfterTheDelayAndAtOnceOnPause() throws Exception {
        // The list id extra opens the list screen for party directly instead of the list of all
        // lists.
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("list_id_extra", "party"));
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The expected recipients for every change below: alice's tablet and bob's phone, never
        // this device.
        String others = " party [alice-tablet, bob-phone]";

        // Add an item through the panel, then tick Milk a second later: both go out together two
        // seconds after the last change.
        activity.findViewById(R.id.fab).performClick();
        TestData.idle();
        ((EditText) activity.findViewById(R.id.name_edit)).setText("Bread");
        activity.findViewById(R.id.add_btn).performClick();
        TestData.idle();
        // Worked timing: Bread is added at t=0 and Milk ticked at t=1000. At t=2500 nothing has
        // been sent. At t=3100, more than two seconds after the tick, both notifications go out,
        // so each new change restarts the delay.
        advance(1000);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        advance(1500);
        assertEquals(0, posted().size());
        advance(600);
        assertEquals(2, posted().size());
        // Adding an item is sent as edit_item_action. The English text names the user, the item
        // and the list.
        assertEquals("edit_item_action" + others, describe(posted().get(0)));
        assertEquals("alice added Bread to the list \"Party\"",
                posted().get(0).getJSONObject("contents").getString("en"));
        assertEquals("bought_item_action" + others, describe(posted().get(1)));
        posted().clear();

        // Edit (swipe right), delete (swipe left) and rename: sent as soon as the screen pauses.
        swipe(recycler, 0, ItemTouchHelper.RIGHT);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        swipe(recycler, 0, ItemTouchHelper.LEFT);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.title).performClick();
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.input)).setText("Picnic");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        // All three confirmed changes are still held by the delay. Pausing the screen sends them
        // at once, in the order the changes were made.
        assertEquals(0, posted().size());
        controller.pause();
        assertEquals(3, posted().size());
        assertEquals("edit_item_action" + others, describe(posted().get(0)));
        assertEquals("delete_item_action" + others, describe(posted().get(1)));
        // A rename goes out as edit_item_action too, and only its text tells it apart.
        assertEquals("edit_item_action" + others, describe(posted().get(2)));
        assertEquals("alice renamed the list \"Party\"",
                posted().get(2).getJSONObject("contents").getString("en"));
    }

    @Test
    public void sharingAndDeletingAListNotifyOnlyTheUsersConcerned() throws Exception {
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("list_id_extra", "party"));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.users, 0);
        LinearLayout users = (LinearLayout) latestDialog().findViewById(R.id.users_container);
        // The users dialog has one checkbox per member of the list. The second one is bob,
        // labelled "name <email>".
        assertEquals(2, users.getChildCount());
        CheckBox bob = (CheckBox) users.getChildAt(1);
        assertEquals("bob <bob@example.com>", bob.getText().toString());
        // Unticking bob and ticking him again sends remove_user_from_list and then
        // add_user_to_list, addressed only to bob-phone and not to alice's tablet. Both have been
        // posted by the time the screen is closed.
        bob.setChecked(false);
        TestData.idle();
        bob.setChecked(true);
        TestData.idle();
        // Closes the list screen before opening the list of all lists, so its listeners do not
        // react to the next screen.
        close();
        assertEquals(2, posted().size());
        assertEquals("remove_user_from_list_action party [bob-phone]", describe(posted().get(0)));
        assertEquals("add_user_to_list_action party [bob-phone]", describe(posted().get(1)));
        posted().clear();

        // Deleting the list from the all-lists screen tells each member's other devices.
        activity = start(new Intent(app, MainActivity.class));
        // Deleting a whole list waits for the same delay as item changes. Nothing is posted right
        // away, and 2100 ms later one notification goes to each member, each addressed to that
        // member's installations other than this device.
        swipe((RecyclerView) activity.findViewById(R.id.recycler_view), 0, ItemTouchHelper.LEFT);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, posted().size());
        advance(2100);
        assertEquals(Arrays.asList("delete_list_action party [alice-tablet]", "delete_list_action party [bob-phone]"), sent());
        assertEquals("alice deleted the list \"Party\"", posted().get(0).getJSONObject("contents").getString("en"));
    }

    @Test
    public void widgetTickNotifiesTheOtherDevicesAtOnce() throws Exception {
        // Gives the widget a current list, party, and a cached copy of it with no items, which is
        // the state the click action works on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("appwidget_current_list_id", "party")
                .putString("appwidget_list", "{\"name\":\"Party\",\"items\":[]}").commit();
        GetListIntentService service = Robolectric.buildService(GetListIntentService.class).create().get();
        // onHandleIntent is protected in IntentService and this test sits in another package, so
        // it is called through reflection.
        Method handle = GetListIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, new Intent("top.shoppinglist.shared.action.CLICK_ITEM_ACTION")
                .putExtra("clicked_item_id_extra", "milk"));
        TestData.idle();
        // Unlike changes made in the app, a tick from the widget is sent at once: no advance is
        // needed before both notifications are posted.
        assertTrue(TestData.read(TestData.root().child("lists/party/items/milk")).getValue(ShoppingItem.class).isBought());
        assertEquals(Arrays.asList("bought_item_action party [alice-tablet]", "bought_item_action party [bob-phone]"), sent());
        assertEquals("alice bought Milk in the list \"Party\"", posted().get(0).getJSONObject("contents").getString("en"));
    }

    private static OSNotificationPayload payload(String action, String listId) throws Exception {
        OSNotificationPayload payload = new OSNotificationPayload();
        // additionalData carries the same keys the app puts in the notifications it sends: action
        // and list_id_extra.
        payload.additionalData = new JSONObject().put("action", action).put("list_id_extra", listId);
        return payload;
    }

    /**
     * Returns what onNotificationProcessing answers. True means the app handled the notification
     * itself and OneSignal does not show it.
     */
    private boolean filteredOut(NotificationService service, String action) throws Exception {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = payload(action, "party");
        return service.onNotificationProcessing(result);
    }

    /**
     * Broadcasts are kept for the whole test, so the count is cumulative.
     */
    private int widgetUpdates() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.appwidget.action.APPWIDGET_UPDATE".equals(intent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void receivedNotificationsAreFilteredBySignInAndSubscriptions() throws Exception {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // add_user_to_list is shown and does not update the widget. bought_item is shown and
        // refreshes the widget once.
        assertFalse(filteredOut(service, "add_user_to_list_action"));
        assertEquals(0, widgetUpdates());
        assertFalse(filteredOut(service, "bought_item_action"));
        assertEquals(1, widgetUpdates());

        // Unticking "items are bought" in settings mutes that action only.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("notifications_subscription",
                new HashSet<>(Arrays.asList("add_user_to_list", "remove_user_from_list", "delete_list",
                        "edit_item", "delete_item"))).commit();
        assertTrue(filteredOut(service, "bought_item_action"));
        assertFalse(filteredOut(service, "delete_list_action"));
        // The count goes from 1 to 3. The muted bought_item notification and the shown delete_list
        // notification each still refresh the widget.
        assertEquals(3, widgetUpdates());

        // An anonymous user is treated like a signed-out one: every action is suppressed.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();
        assertTrue(filteredOut(service, "delete_list_action"));
        FirebaseAuth.getInstance().signOut();
        assertTrue(filteredOut(service, "add_user_to_list_action"));
    }

    /** Plays OneSignal's part: the user taps a notification, or a group of them. */
    private Intent open(OSNotificationPayload... payloads) {
        // The first payload is the notification's own. A group list is set only when there are
        // several payloads, as in a bundled notification. The app's handler must start
        // MainActivity, and the intent it started is returned for its list id extra.
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = payloads[0];
        if (payloads.length > 1) result.notification.groupedNotifications = Arrays.asList(payloads);
        OneSignal.getNotificationOpenedHandler().notificationOpened(result);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void openingANotificationStartsMainActivityOnItsList() throws Exception {
        // Opening a bought_item notification starts on the list screen for party, with its title
        // shown.
        Intent intent = open(payload("bought_item_action", "party"));
        MainActivity activity = start(intent);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof ListFragment);
        assertEquals("Party", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        close();

        // How opening picks its target: delete_list gives "no_list_id". A group about the same
        // list gives that list. A group spanning two lists gives "no_list_id". A group that
        // includes remove_user_from_list also gives "no_list_id", even when every payload is about
        // the same list.
        assertEquals("no_list_id", open(payload("delete_list_action", "party")).getStringExtra("list_id_extra"));
        assertEquals("party", open(payload("edit_item_action", "party"), payload("add_user_to_list_action", "party"))
                .getStringExtra("list_id_extra"));
        assertEquals("no_list_id", open(payload("edit_item_action", "party"), payload("edit_item_action", "other"))
                .getStringExtra("list_id_extra"));
        assertEquals("no_list_id", open(payload("edit_item_action", "party"), payload("remove_user_from_list_action", "party"))
                .getStringExtra("list_id_extra"));
    }
}
