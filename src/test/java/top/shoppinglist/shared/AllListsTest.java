/*
 * Robolectric tests that start MainActivity on the test data store and use the all-lists grid as a
 * user would: creating a list with the floating button, swiping a card away with confirmation, and
 * dragging cards into a new order. Static helpers seed lists for the signed-in anonymous user, lay
 * the grid out at a fixed size so its cards exist, render a card as text, and replay touch
 * gestures on the main looper's clock. The tests check the stored data, the preferences, the
 * posted notifications and, in one case, the number of database listeners. TestData.reset runs
 * before each test so no data carries over.
 */
package top.shoppinglist.shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.fragments.AllListsFragment;
import top.shoppinglist.shared.fragments.ListFragment;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.ShoppingList;

/** The all-lists grid of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AllListsTest {

    /** colorPrimary of the list themes, by colour key. */
    private static final int[] PRIMARY = {R.color.green_500, R.color.blue_500, R.color.orange_500,
            R.color.red_500, R.color.lime_500, R.color.teal_500, R.color.light_blue_500,
            R.color.yellow_500, R.color.blue_grey_500, R.color.deep_purple_500};

    @Before
    public void setUp() {
        TestData.reset();
    }

    /** Signs in anonymously (MainActivity keeps that user) and stores a list of hers. */
    static String seedList(String name, int colorKey, long createdAt, Map<String, Boolean> users,
                           ShoppingItem... items) {
        FirebaseAuth.getInstance().signInAnonymously();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A null map gives a list whose only member is the signed-in user; a map that is passed in
        // is changed in place to add her.
        if (users == null) users = new HashMap<>();
        users.put(uid, true);
        DatabaseReference list = TestData.root().child("lists").push();
        Map<String, ShoppingItem> itemMap = new HashMap<>();
        // Item keys come from push() under the list's items node, so each key is unique.
        for (ShoppingItem item : items) itemMap.put(list.child("items").push().getKey(), item);
        // createdAt is used as both the creation time and the update time.
        list.setValue(new ShoppingList(name, createdAt, createdAt, itemMap, colorKey, users));
        // Besides the list itself, an entry is written under userLists/uid/listId, the same index
        // the deletion test later checks for another member.
        TestData.root().child("userLists").child(uid).child(list.getKey()).setValue(true);
        // Waits on TestData.idle so the caller sees the writes before it goes on.
        TestData.idle();
        return list.getKey();
    }

    static ShoppingItem item(String name, boolean bought) {
        // Items differ only in name and bought state: quantity "1", category Food, manual order
        // "000" and timestamps of 1.
        return new ShoppingItem(name, 1, 1, "1", "", "Food", bought, "", "000");
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static RecyclerView grid(MainActivity activity) {
        RecyclerView grid = (RecyclerView) shown(activity).getView().findViewById(R.id.recycler_view);
        // The grid is measured and laid out at 320 by 400 px, placed from y 56 to 456, so the
        // RecyclerView creates view holders for its visible cards. Without this layout,
        // findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 56, 320, 456);
        return grid;
    }

    static View card(RecyclerView grid, int position) {
        // Use this only on a grid returned by grid(). A position with no laid-out holder gives
        // null here and throws.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The card's title and item lines, e.g. "Party: Milk, ~Bread~" (bought struck through). */
    static String cardText(View card) {
        StringBuilder text = new StringBuilder(((TextView) card.findViewById(R.id.title)).getText()).append(":");
        ViewGroup lines = (ViewGroup) card.findViewById(R.id.list);
        // Item lines are read only while their container is visible; a hidden container adds
        // nothing after the colon.
        for (int i = 0; lines.getVisibility() == View.VISIBLE && i < lines.getChildCount(); i++) {
            CharSequence name = ((TextView) lines.getChildAt(i).findViewById(R.id.name)).getText();
            // A bought item shows up as a StrikethroughSpan on its name, and this is what produces
            // "~Bread~".
            boolean struck = name instanceof Spanned
                    && ((Spanned) name).getSpans(0, name.length(), StrikethroughSpan.class).length > 0;
            text.append(i == 0 ? " " : ", ").append(struck ? "~" + name + "~" : name);
        }
        // For example, a list seeded with no items renders as "Mine: (empty)".
        if (card.findViewById(R.id.empty).getVisibility() == View.VISIBLE) text.append(" (empty)");
        return text.toString();
    }

    /** Moves a finger from the card's centre by dx: a swipe, or a drag after a long press. */
    static void drag(RecyclerView grid, View card, float dx, boolean longPress) {
        float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // With longPress set, the main looper advances one second while the finger rests. That is
        // longer than the long-press timeout, so the moves that follow become a drag instead of a
        // swipe.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ten moves 16 ms apart each cover a tenth of dx. For dx -250 the finger moves 25 px left
        // per step and ends 250 px left of where it started.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x + dx, y, 0));
        // Two seconds of looper time let the swipe or drop animation finish and its callbacks run
        // before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The value listeners that the in-process database holds. */
    private static int listeners() throws Exception {
        // Reads the private registrations list of the in-process FirebaseDatabase by reflection.
        Field field = FirebaseDatabase.class.getDeclaredField("registrations");
        field.setAccessible(true);
        return ((List<?>) field.get(FirebaseDatabase.getInstance())).size();
    }

    @Test
    public void fabCreatesAListNamedByDateThatOpensAndShowsAsACard() {
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestData.idle();
        activity.findViewById(R.id.fab).performClick();
        TestData.idle();

        Fragment list = shown(activity);
        assertTrue(list instanceof ListFragment);
        String listId = list.getArguments().getString("list_id_extra");
        // The new list is opened with its id but without the from-intent flag that a launch from
        // an intent would set.
        assertFalse(list.getArguments().getBoolean("shown_from_intent_extra"));
        ShoppingList stored = TestData.read(TestData.root().child("lists").child(listId)).getValue(ShoppingList.class);
        // The name is the formatted creation date, and the colour key is the last decimal digit of
        // the creation time; a createdAt of 123456 would give colour key 6.
        assertEquals(AppUtils.formatDate(stored.createdAt), stored.name);
        assertEquals(stored.createdAt % 10, stored.colorKey);
        // another member adds two items while the list is open
        DatabaseReference items = TestData.root().child("lists").child(listId).child("items");
        // Both items are written straight to the store while the list screen is still showing.
        items.push().setValue(item("Milk", false));
        items.push().setValue(item("Bread", true));
        TestData.idle();

        // Back from the list returns to the grid, which has to show the items added in the
        // meantime.
        activity.onBackPressed();
        TestData.idle();
        assertTrue(shown(activity) instanceof AllListsFragment);
        RecyclerView grid = grid(activity);
        assertEquals(1, grid.getAdapter().getItemCount());
        View card = card(grid, 0);
        // In every sort mode the bought prefix decides the order here: Milk's ordering keys start
        // with "0" and Bread's with "1", so Milk comes first.
        assertEquals(stored.name + ": Milk, ~Bread~", cardText(card));
        // The title's background is the colorPrimary chosen by the list's colour key.
        assertEquals(ContextCompat.getColor(activity, PRIMARY[stored.colorKey]),
                ((ColorDrawable) card.findViewById(R.id.title).getBackground()).getColor());
        controller.pause().stop().destroy();
    }

    @Test
    public void swipeLeftAndConfirmMovesTheListToTheTrashAndTellsTheMembers() throws Exception {
        // Bob is the other member and has one installation, which the deletion notice must be sent
        // to.
        TestData.root().child("users").child("bob").child("installations").child("bob-phone").setValue(true);
        Map<String, Boolean> users = new HashMap<>();
        users.put("bob", true);
        String shared = seedList("Shared", 3, 1000, users, item("Tea", false));
        String mine = seedList("Mine", 1, 2000, null);
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The saved order puts Mine first, so Shared is the card at position 1.
        TestData.root().child("listsOrder").child(me).setValue(Arrays.asList(mine, shared));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestData.idle();
        RecyclerView grid = grid(activity);
        assertEquals("Shared: Tea", cardText(card(grid, 1)));

        // cancelling keeps the list
        drag(grid, card(grid, 1), -250, false);
        // A 250 px swipe to the left only opens a confirmation dialog and does not delete anything
        // yet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestData.idle();
        assertEquals(2, grid(activity).getAdapter().getItemCount());

        drag(grid, card(grid, 1), -250, false);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The listener count is taken before confirming, so the check below proves the deleted
        // list's listener was removed, not only its card.
        int listening = listeners();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertEquals(listening - 1, listeners()); // the grid keeps one listener a list
        grid = grid(activity);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Mine: (empty)", cardText(card(grid, 0)));
        // Deleting removes the list itself and also Bob's userLists entry, not only the current
        // user's.
        assertFalse(TestData.read(TestData.root().child("lists").child(shared)).exists());
        assertFalse(TestData.read(TestData.root().child("userLists").child("bob").child(shared)).exists());
        // The preference trash now begins with the deleted list and its items.
        String trash = PreferenceManager.getDefaultSharedPreferences(activity).getString("bin_trash", null);
        JSONObject deleted = new JSONArray(trash).getJSONObject(0);
        assertEquals("Shared", deleted.getString("name"));
        assertEquals("Tea", deleted.getJSONArray("items").getJSONObject(0).getString("name"));
        // Exactly one notification is posted, addressed by player id to Bob's installation.
        List<JSONObject> posted = OneSignal.getPostedNotifications();
        assertEquals(1, posted.size());
        assertEquals("bob-phone", posted.get(0).getJSONArray("include_player_ids").getString(0));

        // a member joins and then leaves: the card's shared icon comes and goes
        DatabaseReference mineUsers = TestData.root().child("lists").child(mine).child("users");
        mineUsers.child("bob").setValue(true);
        TestData.idle();
        // Index 2 of the compound drawables is the title's end drawable. It appears when the list
        // gets a second member and goes away when he is removed.
        assertNotNull(((TextView) card(grid(activity), 0).findViewById(R.id.title)).getCompoundDrawables()[2]);
        mineUsers.child("bob").removeValue();
        TestData.idle();
        assertNull(((TextView) card(grid(activity), 0).findViewById(R.id.title)).getCompoundDrawables()[2]);
        controller.pause().stop().destroy();
    }

    @Test
    public void draggedOrderIsSavedAndKeptWhenTheScreenIsMadeAgain() throws Exception {
        String first = seedList("First", 0, 1000, null);
        String second = seedList("Second", 5, 2000, null);
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        TestData.root().child("listsOrder").child(me).setValue(Arrays.asList(first, second));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestData.idle();
        RecyclerView grid = grid(activity);
        assertEquals("First: (empty)", cardText(card(grid, 0)));

        // A long press followed by a 176 px move to the right drags the first card onto the second
        // card's place.
        drag(grid, card(grid, 0), 176, true);
        controller.pause().stop();
        // The new order is checked after pause and stop, the point by which it must be saved.
        assertEquals(Arrays.asList(second, first), TestData.read(TestData.root().child("listsOrder").child(me)).getValue());
        controller.destroy();

        // A new activity reads the saved order back, so the swap survives the screen being created
        // again.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestData.idle();
        grid = grid(controller.get());
        assertEquals("Second: (empty)", cardText(card(grid, 0)));
        assertEquals("First: (empty)", cardText(card(grid, 1)));
        controller.pause().stop();
        // the widget's copy of the lists, written on stop
        JSONArray widgetLists = new JSONArray(PreferenceManager.getDefaultSharedPreferences(controller.get())
                .getString("appwidget_all_lists", null));
        // The widget's copy of the lists follows the dragged order and holds each list's key and
        // name.
        assertEquals(second, widgetLists.getJSONObject(0).getString("key"));
        assertEquals("First", widgetLists.getJSONObject(1).getString("name"));
        controller.destroy();
    }
}
