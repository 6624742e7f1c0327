/*
 * Tests the trash through MainActivity. Deleting a list by swiping its card removes it from the
 * database and stores a copy as JSON under "bin_trash" in the default shared preferences. The
 * trash screen shows that copy, and restoring it writes the list back with its fields intact.
 * Cards in the trash can also be kept, deleted for good or cleared all at once. Each test starts
 * from reset data and a freshly set-up activity, then drives the drawer, swipes and confirm
 * dialogs through the helpers below.
 */
package top.shoppinglist.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.ShoppingList;
import top.shoppinglist.shared.model.json.ShoppingListCollectionJson;

@RunWith(RobolectricTestRunner.class)
public class TrashTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestData.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestData.idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Only works once MainActivity has started after TestData.reset() signed everyone out. Before
     * that, getCurrentUser() returns null.
     */
    private String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Measures and lays out the grid at 480×800 so RecyclerView creates view holders. Without a
     * layout pass, findViewHolderForAdapterPosition returns null.
     */
    private RecyclerView grid() {
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);
        return recyclerView;
    }

    /**
     * Opens a screen through the drawer's menu item, then idles so the fragment switch and its
     * database reads complete.
     */
    private void showScreen(int drawerItem) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(drawerItem, 0);
        TestData.idle();
    }

    /** Swipes a card as the grid's ItemTouchHelper reports it. */
    private void swipeLeft(RecyclerView recyclerView, int position) throws Exception {
        // Reads RecyclerView's private list of decorations, because ItemTouchHelper attaches
        // itself as one. If several are attached, the last one wins. If none is found, helper
        // stays null and the field read below throws.
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        decorations.setAccessible(true);
        ItemTouchHelper helper = null;
        for (Object decoration : (Iterable<?>) decorations.get(recyclerView)) {
            if (decoration instanceof ItemTouchHelper) helper = (ItemTouchHelper) decoration;
        }
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(
                recyclerView.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        TestData.idle();
    }

    /**
     * Presses a button of the most recently shown dialog and idles so the resulting database and
     * preference writes finish.
     */
    private void answer(int button) {
        TestData.dialog().getButton(button).performClick();
        TestData.idle();
    }

    private String cardTitle(RecyclerView recyclerView, int position) {
        return ((TextView) recyclerView.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void deletedListGoesToTheTrashAndIsRestored() throws Exception {
        // push() makes a new unique child key, so the list gets a fresh id each run.
        DatabaseReference listRef = TestData.root().child("lists").push();
        Map<String, ShoppingItem> items = new HashMap<>();
        // The later asserts fix the meaning of these arguments: name Milk, quantity "2", measure
        // "l", category Dairy, bought, comment "fresh".
        items.put("i1", new ShoppingItem("Milk", 5, 6, "2", "l", "Dairy", true, "fresh", "000"));
        Map<String, Boolean> users = new HashMap<>();
        users.put(uid(), true);
        // The all-lists screen finds lists through the per-user index under userLists, so the list
        // only shows once both the index entry and the list itself are written and the looper has
        // idled.
        TestData.root().child("userLists").child(uid()).child(listRef.getKey()).setValue(true);
        // Arguments 10 and 4 come back below as createdAt and colorKey, which shows both survive
        // the trip through the trash.
        listRef.setValue(new ShoppingList("Party", 10, 20, items, 4, users));
        TestData.idle();
        assertEquals("Party", cardTitle(grid(), 0));

        // A left swipe and a confirm delete the list node, and exactly one list is stored in the
        // trash JSON.
        swipeLeft(grid(), 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(TestData.read(listRef).getValue());
        assertEquals(1, new ShoppingListCollectionJson(prefs().getString("bin_trash", null)).lists.size());

        showScreen(R.id.trash);
        RecyclerView trash = grid();
        assertEquals(1, trash.getAdapter().getItemCount());
        assertEquals("Party", cardTitle(trash, 0));
        // The trash card previews the list's items: the first child row of its list layout shows
        // Milk.
        LinearLayout preview = (LinearLayout) trash.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.list);
        assertEquals("Milk", ((TextView) preview.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Tapping a trash card opens a restore dialog, and a positive answer restores the list.
        // The trash becomes empty, so the empty-view text is shown.
        trash.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestData.idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view_text).getVisibility());
        assertTrue(new ShoppingListCollectionJson(prefs().getString("bin_trash", null)).lists.isEmpty());

        // Reads the restored id from the user's index rather than reusing listRef's key, so the
        // test holds whichever key the restore writes under. The index must hold exactly one
        // entry.
        DataSnapshot index = TestData.read(TestData.root().child("userLists").child(uid()));
        assertEquals(1, index.getChildrenCount());
        String restoredId = index.getChildren().iterator().next().getKey();
        ShoppingList restored = TestData.read(TestData.root().child("lists").child(restoredId))
                .getValue(ShoppingList.class);
        assertEquals("Party", restored.name);
        assertEquals(10, restored.createdAt);
        assertEquals(4, restored.colorKey);
        assertTrue(restored.users.get(uid()));
        ShoppingItem milk = restored.items.values().iterator().next();
        assertEquals("Milk", milk.getName());
        assertEquals("2", milk.quantity);
        assertEquals("l", milk.measure);
        assertEquals("Dairy", milk.getCategory());
        assertEquals("fresh", milk.comment);
        assertTrue(milk.isBought());

        // Back on the lists screen, the restored list is the first card again.
        showScreen(R.id.lists);
        assertEquals("Party", cardTitle(grid(), 0));
    }

    @Test
    public void trashCardsAreDeletedForGoodOrKeptAndTheTrashIsCleared() throws Exception {
        // Seeds the trash straight into preferences with two lists, "First" and "Second". Their
        // createdAt values are their name lengths, 5 and 6, so the two entries differ.
        ShoppingListCollectionJson bin = new ShoppingListCollectionJson(null);
        for (String name : new String[] {"First", "Second"}) {
            ShoppingList list = new ShoppingList(name, name.length(), 0, null, 1, null);
            bin.lists.add(new top.shoppinglist.shared.model.json.ShoppingListJson(list, 0));
        }
        // apply() updates the in-memory preferences at once, so the trash screen opened next
        // already reads both lists.
        prefs().edit().putString("bin_trash", bin.toJSONString()).apply();
        showScreen(R.id.trash);

        // Swiping and then answering negative keeps the card, so the count stays at 2.
        swipeLeft(grid(), 0);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, grid().getAdapter().getItemCount());

        // Swiping the first card again and answering positive deletes "First" for good. "Second"
        // moves to position 0, and the stored trash drops to one list.
        swipeLeft(grid(), 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, grid().getAdapter().getItemCount());
        assertEquals("Second", cardTitle(grid(), 0));
        assertEquals(1, new ShoppingListCollectionJson(prefs().getString("bin_trash", null)).lists.size());
        assertFalse(activity.findViewById(R.id.empty_view_text).getVisibility() == View.VISIBLE);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar's clear action asks for confirmation. Confirming removes the "bin_trash" key
        // entirely, so reading it gives null rather than an empty collection, and the empty view
        // appears.
        toolbar.getMenu().performIdentifierAction(R.id.clear, 0);
        TestData.idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(prefs().getString("bin_trash", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view_text).getVisibility());
        assertNotNull(activity);
    }
}
