/*
 * Drives one shopping-list screen of MainActivity under Robolectric, as a user would, against a
 * Firebase tree reset per test. Each test starts the activity and usually makes a new list through
 * the all-lists FAB. bind() then takes the shown fragment's views and, from its "list_id_extra"
 * argument, the list's database reference. Items are written straight into the list's data, while
 * touches, menu actions and dialog buttons go through the views. Asserts compare rows, sticky
 * headers and toasts with what the database holds, with TestData waits between steps so listeners,
 * delayed writes and animations can run.
 */
package top.shoppinglist.shared;

import static android.support.v7.app.AlertDialog.BUTTON_NEGATIVE;
import static android.support.v7.app.AlertDialog.BUTTON_NEUTRAL;
import static android.support.v7.app.AlertDialog.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.thebluealliance.spectrum.internal.ColorItem;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.codetail.reveal.RevealAnimationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.fragments.AllListsFragment;
import top.shoppinglist.shared.fragments.ListFragment;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.User;

/** One list and the reveal of its add panel, driven from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {

    /**
     * Set by start(); root, recycler and listRef are set by bind(), which tests must call before
     * the other view helpers.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;
    private RecyclerView recycler;
    private DatabaseReference listRef;
    /**
     * Incremented for each item written, so every test item gets its own creation time.
     */
    private long createdAt = 1000;

    @Before
    public void setUp() {
        // No activity is made here, because tests start it themselves, some of them with an
        // intent.
        TestData.reset();
    }

    @After
    public void tearDown() {
        TestData.idle(); // ButterKnife's click debouncing is static: let it re-enable clicks
        controller.pause().stop().destroy();
    }

    private void start(Intent intent) {
        // windowFocusChanged(true) gives the activity's window focus after setup.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        activity = controller.get();
        TestData.idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Starts the app and makes a new list with the all-lists FAB, which opens it. */
    private void openNewList() {
        start(null);
        activity.findViewById(R.id.fab).performClick();
        TestData.idleFor(50);
        bind();
    }

    private void bind() {
        root = shown().getView();
        recycler = (RecyclerView) find(R.id.recycler_view);
        // The list id comes from the shown fragment's arguments.
        listRef = TestData.root().child("lists").child(shown().getArguments().getString("list_id_extra"));
    }

    private View find(int id) {
        return root.findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private DatabaseReference item(String name, String category, boolean bought, String manualOrder) {
        DatabaseReference ref = listRef.child("items").push();
        // Quantity 1 with an empty measure and comment; only name, category, bought flag and
        // manual order vary between tests.
        ref.setValue(new ShoppingItem(name, createdAt++, 1, "", "", category, bought, "", manualOrder));
        // Waits so the listener can show the new item before the next step.
        TestData.idleFor(20);
        return ref;
    }

    private View row(int position) {
        // Waits first so the recycler lays out the latest data; holders exist only for laid-out
        // rows.
        TestData.idleFor(20);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Reads the row texts by position through row(), so the names match screen order.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) names.add(text(row(i), R.id.name));
        return names;
    }

    /** The sticky header drawn for the row at this position. */
    private String header(int position) throws Exception {
        // Draws the whole recycler into an off-screen bitmap, then reads RecyclerView's private
        // decoration list through reflection; null means no sticky-header decoration is attached.
        recycler.draw(new Canvas(Bitmap.createBitmap(recycler.getWidth(), recycler.getHeight(), Bitmap.Config.ARGB_8888)));
        Field field = RecyclerView.class.getDeclaredField("mItemDecorations");
        field.setAccessible(true);
        for (Object decoration : (List<?>) field.get(recycler)) {
            if (decoration instanceof StickyRecyclerHeadersDecoration) {
                return ((TextView) ((StickyRecyclerHeadersDecoration) decoration).getHeaderView(recycler, position)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Reads the item's stored value, independent of what the row shows.
     */
    private ShoppingItem stored(DatabaseReference ref) {
        return TestData.read(ref).getValue(ShoppingItem.class);
    }

    private long count(com.google.firebase.database.Query query) {
        // The number of direct children the query matches.
        return TestData.read(query).getChildrenCount();
    }

    private DatabaseReference goods() {
        return TestData.root().child("userGoods").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    private void menu(int id) {
        ((Toolbar) find(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        TestData.idle();
    }

    private String dialogText(int id) {
        // Looks the id up in the whole dialog window, so title and message views are found too.
        return text(TestData.dialog().getWindow().getDecorView(), id);
    }

    private void press(int button) {
        TestData.dialog().getButton(button).performClick();
        TestData.idleFor(20);
    }

    /**
     * Fills the dialog's single input and confirms it.
     */
    private void input(String text) {
        ((EditText) TestData.dialog().findViewById(R.id.input)).setText(text);
        press(BUTTON_POSITIVE);
    }

    private void gesture(int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        recycler.dispatchTouchEvent(event);
        // Each event is returned to the pool once dispatched.
        event.recycle();
    }

    /** A finger on the row: held (a long press starts a drag), moved by dx, dy in steps, lifted. */
    private void touch(int position, float dx, float dy, long hold) {
        View row = row(position);
        float x = recycler.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        gesture(MotionEvent.ACTION_DOWN, x, y, down, down);
        // hold is the time between down and the first move; 1000 ms is used when a long press
        // should start a drag.
        TestData.idleFor(hold);
        long time = SystemClock.uptimeMillis();
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart, each adding a tenth of dx and dy, so the finger ends exactly
            // at (x + dx, y + dy).
            gesture(MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, down, time += 10);
            TestData.idleFor(10);
        }
        gesture(MotionEvent.ACTION_UP, x + dx, y + dy, down, time + 10);
        // A full second after the lift lets the swipe, drop or dialog settle.
        TestData.idleFor(1000);
    }

    private void swipe(String name, int direction) {
        // A direction of 1 swipes a full width right, and −1 a full width left.
        touch(rows().indexOf(name), direction * recycler.getWidth(), 0, 0);
    }

    /** Long-presses the first row and drags it down over the second. */
    private void dragFirstRow() {
        // 1.5 row heights takes the first row past the middle of the second.
        touch(0, 0, row(0).getHeight() * 1.5f, 1000);
    }

    private void sortBy(int choice) {
        menu(R.id.sort);
        // Picks the choice-th entry of the sort dialog: 1 sorts by name and 2 by manual order in
        // these tests.
        TestData.dialog().getListView().performItemClick(null, choice, choice);
        TestData.idleFor(50);
    }

    private boolean keyboardShown() {
        // Robolectric's shadow of the input method manager records whether the soft keyboard is
        // shown.
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void addPanelRevealsFromTheFabAndAddsItemsToTheirCategoryGroup() throws Exception {
        openNewList();
        // A new list has no items, so the empty view shows.
        assertEquals(View.VISIBLE, find(R.id.empty_view_layout).getVisibility());
        View addRoot = find(R.id.add_root);
        View fab = find(R.id.fab);
        assertEquals(View.INVISIBLE, addRoot.getVisibility());

        // The panel is revealed from the FAB; the keyboard comes when the reveal animation ends.
        fab.performClick();
        assertEquals(View.VISIBLE, addRoot.getVisibility());
        assertEquals(View.INVISIBLE, fab.getVisibility());
        // Right after the click the panel is visible but the reveal is still running, so there is
        // no keyboard yet; 400 ms later the reveal has ended.
        assertFalse(keyboardShown());
        TestData.idleFor(400);
        assertTrue(keyboardShown());
        assertEquals(View.VISIBLE, find(R.id.add_view).getVisibility());

        // An empty name is refused with a hint.
        EditText comment = (EditText) find(R.id.comment_edit);
        // Add starts disabled while the name is empty, so the editor action on the comment field
        // is the path that reaches the empty-name check.
        assertFalse(find(R.id.add_btn).isEnabled());
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        // A name of spaces enables Add but stores nothing.
        ((EditText) find(R.id.name_edit)).setText("   ");
        find(R.id.add_btn).performClick();
        TestData.idleFor(50);
        assertEquals(0, count(listRef.child("items")));
        // A range from "" to "" counts goods with an empty name, so this shows the blank name
        // reached neither the list nor the goods.
        assertEquals(0, count(goods().orderByChild("name").startAt("").endAt("")));

        ((EditText) find(R.id.name_edit)).setText("  milk ");
        ((EditText) find(R.id.qty_edit)).setText("2");
        Spinner measures = (Spinner) find(R.id.spinner);
        measures.setSelection(1);
        Spinner categories = (Spinner) find(R.id.spinner2);
        assertEquals(activity.getString(R.string.no_category), categories.getSelectedItem());
        for (int i = 0; i < categories.getCount(); i++) {
            if ("Молочные продукты".equals(categories.getItemAtPosition(i))) categories.setSelection(i);
        }
        comment.setText("fat 3%");
        find(R.id.add_btn).performClick();
        TestData.idleFor(50);
        // A successful add clears the name field for the next item.
        assertEquals("", text(root, R.id.name_edit));
        // "  milk " is trimmed and capitalised to "Milk".
        assertEquals(asList("Milk"), rows());
        assertEquals("2", text(row(0), R.id.qty));
        assertEquals(measures.getItemAtPosition(1), text(row(0), R.id.measure));
        assertEquals("fat 3%", text(row(0), R.id.comment));
        assertEquals("Молочные продукты", header(0));
        assertEquals(View.GONE, find(R.id.empty_view_layout).getVisibility());

        // Without a quantity there is no measure; the new name joins the goods.
        ((EditText) find(R.id.name_edit)).setText("bread");
        // The Done action on the comment field adds the item just as the Add button does.
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestData.idleFor(50);
        // Bread has no category, and that group sorts before Молочные продукты, so Bread is row 0.
        assertEquals(asList("Bread", "Milk"), rows());
        assertEquals(activity.getString(R.string.no_category), header(0));
        assertEquals("", text(row(0), R.id.measure));
        assertEquals(2, count(listRef.child("items")));
        // Bread, which is new to the goods, is stored once.
        assertEquals(1, count(goods().orderByChild("name").startAt("Bread").endAt("Bread")));

        // Cancel folds the panel back into the FAB.
        find(R.id.cancel_btn).performClick();
        // The panel stays visible while the fold animation runs, then hides, and the FAB returns.
        assertEquals(View.VISIBLE, addRoot.getVisibility());
        TestData.idleFor(400);
        assertEquals(View.INVISIBLE, addRoot.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertFalse(keyboardShown());
    }

    @Test(expected = IllegalArgumentException.class)
    public void revealNeedsARevealLayout() {
        start(null);
        FrameLayout parent = new FrameLayout(activity);
        View child = new View(activity);
        parent.addView(child);
        // The child's parent is a plain FrameLayout, for which createCircularReveal throws the
        // expected IllegalArgumentException.
        RevealAnimationCompat.createCircularReveal(child, 0, 0, 0, 10);
    }

    @Test
    public void suggestionsPickTheirCategoryAndThePanelAddsCategoriesAndMeasures() throws Exception {
        openNewList();
        find(R.id.fab).performClick();
        TestData.idleFor(400);
        AutoCompleteTextView name = (AutoCompleteTextView) find(R.id.name_edit);
        Spinner categories = (Spinner) find(R.id.spinner2);
        name.setText("кеф");
        // Waits up to 50 rounds of a 10 ms sleep plus a 20 ms idle for the filter's first result.
        for (int i = 0; i < 50 && name.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10); // the filter runs on its own thread
            TestData.idleFor(20);
        }
        assertEquals(1, name.getAdapter().getCount());
        // Robolectric reports the window as gone, so the view does not pop the suggestions up itself.
        name.showDropDown();
        TestData.idleFor(50);
        // mPopup is private, so the first suggestion is picked through reflection.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(name)).performItemClick(0);
        assertEquals("Кефир", name.getText().toString());
        // Picking a suggestion also selects that product's category.
        assertEquals("Молочные продукты", categories.getSelectedItem());

        find(R.id.add_category_btn).performClick();
        // " pets " is trimmed, capitalised to "Pets" and selected, and it is stored as one goods
        // entry with that category.
        input(" pets ");
        TestData.idleFor(50);
        assertEquals("Pets", categories.getSelectedItem());
        assertEquals(1, count(goods().orderByChild("category").startAt("Pets").endAt("Pets")));

        Spinner measures = (Spinner) find(R.id.spinner);
        int measureCount = measures.getCount();
        find(R.id.add_measure_btn).performClick();
        input("ящик");
        TestData.idleFor(50);
        assertEquals(measureCount + 1, measures.getCount());
        assertEquals("ящик", measures.getSelectedItem());
        // The measures node gains exactly the new measure.
        assertEquals(measureCount + 1, count(TestData.root().child("measures").child(FirebaseAuth.getInstance().getCurrentUser().getUid())));
    }

    @Test
    public void tapTogglesBoughtAtOnceAndWritesItAfterTheDelay() throws Exception {
        openNewList();
        // Milk has manual order 000, but Dairy sorts after Bakery, so Milk is row 1.
        DatabaseReference milk = item("Milk", "Dairy", false, "000");
        item("Bread", "Bakery", false, "001");
        assertEquals(asList("Bread", "Milk"), rows());

        row(1).performClick();
        CharSequence name = ((TextView) row(1).findViewById(R.id.name)).getText();
        // The tap shows at once: one strikethrough span on the name, and a checked box.
        assertEquals(1, ((Spanned) name).getSpans(0, name.length(), StrikethroughSpan.class).length);
        assertTrue(((CheckBox) row(1).findViewById(R.id.checkbox)).isChecked());
        // The write is delayed: it is not stored after 600 ms, and it is stored by 800 ms.
        TestData.idleFor(600);
        assertFalse(stored(milk).isBought());
        TestData.idleFor(200);
        assertTrue(stored(milk).isBought());
        // Once the item is stored as bought, its row moves under the bought header.
        assertEquals(activity.getString(R.string.is_bought), header(1));

        // Leaving the screen writes a pending toggle at once.
        row(1).performClick();
        controller.pause();
        assertFalse(stored(milk).isBought());
        controller.resume();
    }

    @Test
    public void swipeRightEditsAndSwipeLeftDeletes() {
        openNewList();
        // Apple is bought, so it sorts last despite being Fruit; the others follow category order:
        // Bakery, Dairy, Fruit.
        DatabaseReference apple = item("Apple", "Fruit", true, "005");
        DatabaseReference bread = item("Bread", "Bakery", false, "001");
        DatabaseReference cheese = item("Cheese", "Dairy", false, "002");
        DatabaseReference dates = item("Dates", "Fruit", false, "003");
        assertEquals(asList("Bread", "Cheese", "Dates", "Apple"), rows());
        ShoppingItem before = stored(apple);

        swipe("Apple", 1);
        assertEquals("Apple", dialogText(R.id.name_edit));
        ((EditText) TestData.dialog().findViewById(R.id.name_edit)).setText("green apples");
        ((EditText) TestData.dialog().findViewById(R.id.qty_edit)).setText("3");
        press(BUTTON_POSITIVE);
        ShoppingItem after = stored(apple);
        // The edited name is capitalised; creation time, bought flag and manual order survive the
        // edit, and the quantity is stored as the string typed.
        assertEquals("Green apples", after.getName());
        assertEquals("3", after.quantity);
        assertEquals(before.createdAt, after.createdAt);
        assertTrue(after.isBought());
        assertEquals("005", after.getManualOrder());
        assertEquals(asList("Bread", "Cheese", "Dates", "Green apples"), rows());

        // Cancelled: the item stays in the list's data.
        swipe("Bread", -1);
        // A left swipe asks for confirmation first.
        assertEquals(activity.getString(R.string.are_you_shure), dialogText(android.R.id.message));
        press(BUTTON_NEGATIVE);
        assertNotNull(TestData.read(bread).getValue());
        assertEquals(asList("Bread", "Cheese", "Dates", "Green apples"), rows());

        swipe("Cheese", -1);
        press(BUTTON_POSITIVE);
        assertNull(TestData.read(cheese).getValue());
        assertEquals(asList("Bread", "Dates", "Green apples"), rows());

        // "Don't ask" deletes, and the next swipe deletes without asking.
        swipe("Dates", -1);
        press(BUTTON_NEUTRAL);
        assertNull(TestData.read(dates).getValue());
        AlertDialog last = TestData.dialog();
        swipe("Bread", -1);
        // No new dialog appeared for the second delete.
        assertSame(last, TestData.dialog());
        assertNull(TestData.read(bread).getValue());
        assertEquals(asList("Green apples"), rows());
    }

    @Test
    public void sortModesRegroupTheHeadersAndOnlyManualOrderDrags() throws Exception {
        openNewList();
        item("banana", "Fruit", false, "002");
        DatabaseReference cheese = item("Cheese", "Dairy", false, "000");
        DatabaseReference apple = item("Apple", "Fruit", false, "001");
        item("Bread", "Bakery", true, "003");
        // Category order: Dairy first, then Fruit with Apple before banana, and bought Bread last
        // under the bought header at row 3.
        assertEquals(asList("Cheese", "Apple", "banana", "Bread"), rows());
        assertEquals("Dairy", header(0));
        assertEquals("Fruit", header(2));
        assertEquals(activity.getString(R.string.is_bought), header(3));
        dragFirstRow(); // nothing moves outside the manual order
        assertEquals(asList("Cheese", "Apple", "banana", "Bread"), rows());

        sortBy(1);
        // Name order ignores case, so banana comes before Cheese; the headers keep the first
        // letter's case, "A" and "b". Bread stays last because it is bought.
        assertEquals(asList("Apple", "banana", "Cheese", "Bread"), rows());
        assertEquals("A", header(0));
        assertEquals("b", header(1));

        sortBy(2);
        // Manual order: Cheese 000, Apple 001, banana 002, with Bread still last.
        assertEquals(asList("Cheese", "Apple", "banana", "Bread"), rows());
        dragFirstRow();
        assertEquals(asList("Apple", "Cheese", "banana", "Bread"), rows());
        // The drag shows at once, but the new order is not stored yet; pausing stores it, swapping
        // 000 and 001.
        assertEquals("000", stored(cheese).getManualOrder());
        controller.pause();
        assertEquals("001", stored(cheese).getManualOrder());
        assertEquals("000", stored(apple).getManualOrder());
        controller.resume();
        // After resume, the stored order gives the same rows.
        assertEquals(asList("Apple", "Cheese", "banana", "Bread"), rows());
    }

    @Test
    public void hideBoughtDeleteBoughtAndClearList() {
        openNewList();
        item("Milk", "Dairy", true, "000");
        item("Eggs", "Dairy", true, "001");
        item("Tea", "Drinks", false, "002");
        Toolbar toolbar = (Toolbar) find(R.id.toolbar);

        menu(R.id.hide_bought);
        TestData.idleFor(50);
        // The menu item shows a checked state.
        assertTrue(toolbar.getMenu().findItem(R.id.hide_bought).isChecked());
        assertEquals(asList("Tea"), rows());

        // Hidden bought items are deleted too.
        menu(R.id.delete_bought);
        press(BUTTON_POSITIVE);
        // Only Tea is left, so the hidden bought items were deleted too.
        assertEquals(1, count(listRef.child("items")));
        menu(R.id.hide_bought);
        TestData.idleFor(50);
        // The same menu item toggles hiding off again.
        assertFalse(toolbar.getMenu().findItem(R.id.hide_bought).isChecked());
        assertEquals(asList("Tea"), rows());

        menu(R.id.clear_list);
        press(BUTTON_POSITIVE);
        assertEquals(0, count(listRef.child("items")));
        assertEquals(View.VISIBLE, find(R.id.empty_view_layout).getVisibility());
    }

    @Test
    public void titleRenamesAndRecoloursTheList() {
        openNewList();
        find(R.id.title).performClick();
        TestData.idleFor(50);
        EditText input = (EditText) TestData.dialog().findViewById(R.id.input);
        assertEquals(text(root, R.id.title), input.getText().toString());
        input.setText("Party");
        // colorItems returns the palette's colour views in depth-first order; index 1 is stored as
        // colorKey 1.
        colorItems((ViewGroup) TestData.dialog().findViewById(R.id.palette), new ArrayList<ColorItem>()).get(1).performClick(); // blue
        press(BUTTON_POSITIVE);
        assertEquals("Party", TestData.read(listRef.child("name")).getValue());
        // The database returns whole numbers as Long, hence 1L.
        assertEquals(1L, TestData.read(listRef.child("colorKey")).getValue());
        assertEquals("Party", text(root, R.id.title));
        assertEquals(activity.getResources().getColor(R.color.blue_500), ((ColorDrawable) find(R.id.toolbar).getBackground()).getColor());
    }

    /**
     * Collects the ColorItem views found anywhere under group into found, recursing into nested
     * groups, and returns that same list.
     */
    private static List<ColorItem> colorItems(ViewGroup group, List<ColorItem> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ColorItem) found.add((ColorItem) child);
            else if (child instanceof ViewGroup) colorItems((ViewGroup) child, found);
        }
        return found;
    }

    @Test
    public void sharingAsksAnonymousUsersToLogIn() {
        openNewList();
        menu(R.id.users);
        assertEquals(activity.getString(R.string.need_login), dialogText(android.R.id.message));
        press(BUTTON_POSITIVE);
        // The positive button leads to the log-in dialog.
        assertEquals(activity.getString(R.string.log_in), dialogText(R.id.alertTitle));
    }

    @Test
    public void sharingAddsAUserFoundByEmailAndUncheckingRemovesThem() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Signs in as the friend first to get their uid and write their user record, then signs in
        // as the owner, who makes the list.
        auth.signInWithEmailAndPassword("friend@example.org", "");
        String friend = auth.getCurrentUser().getUid();
        TestData.root().child("users").child(friend).setValue(new User("friend@example.org", "friend", null, 0));
        auth.signInWithEmailAndPassword("me@example.org", "");
        String me = auth.getCurrentUser().getUid();
        openNewList();
        DatabaseReference friendsLists = TestData.root().child("userLists").child(friend);
        // a member and a contact whose user records are gone hold up neither the screen nor the dialog
        listRef.child("users").child("gone").setValue(true);
        TestData.root().child("users").child(me).child("contacts").child("gone").setValue(true);
        TestData.idle();

        menu(R.id.users);
        TestData.idleFor(50);
        View view = TestData.dialog().getWindow().getDecorView();
        ViewGroup users = (ViewGroup) view.findViewById(R.id.users_container);
        // Only the owner's row shows; the "gone" member and contact add no rows.
        assertEquals(1, users.getChildCount());
        assertFalse(users.getChildAt(0).isEnabled()); // the user themself
        EditText email = (EditText) view.findViewById(R.id.input);

        email.setText("nobody@example.org");
        view.findViewById(R.id.search_btn).performClick();
        TestData.idleFor(50);
        assertEquals(activity.getString(R.string.user_not_found), ShadowToast.getTextOfLatestToast());
        // An unknown email adds no row.
        assertEquals(1, users.getChildCount());

        email.getText().clear();
        // a keyboard's word pick leaves a space, which is trimmed with the cursor kept at the end
        for (char c : "friend @example.org".toCharArray()) email.getText().insert(email.getSelectionStart(), "" + c);
        assertEquals("friend@example.org", email.getText().toString());
        view.findViewById(R.id.search_btn).performClick();
        TestData.idleFor(50);
        CheckBox added = (CheckBox) users.getChildAt(1);
        // A found user is added checked and written in three places: the list's members, the
        // friend's userLists, and the owner's contacts.
        assertTrue(added.isChecked());
        assertEquals(true, TestData.read(listRef.child("users").child(friend)).getValue());
        assertEquals(true, TestData.read(friendsLists.child(listRef.getKey())).getValue());
        assertEquals(true, TestData.read(TestData.root().child("users").child(me).child("contacts").child(friend)).getValue());

        // Unchecking removes the friend from the list's members and from their userLists entry,
        // while the owner stays a member.
        added.setChecked(false);
        TestData.idleFor(50);
        assertNull(TestData.read(listRef.child("users").child(friend)).getValue());
        assertNull(TestData.read(friendsLists.child(listRef.getKey())).getValue());
        assertEquals(true, TestData.read(listRef.child("users").child(me)).getValue());
    }

    @Test
    public void backReturnsToAllLists() {
        openNewList();
        DrawerLayout drawer = activity.getDrawerLayout();
        // The drawer is locked closed while a list is shown, and unlocked again on all lists.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        String listId = listRef.getKey();
        clickBack();
        assertTrue(shown() instanceof AllListsFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        // Torn down here so start() can build a second activity; tearDown then destroys that one.
        controller.pause().stop().destroy();

        // Opened straight from an intent (widget, notification) there is nothing to go back to.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("list_id_extra", listId));
        bind();
        clickBack();
        assertTrue(shown() instanceof AllListsFragment);
        // There is no back stack, yet back still shows all lists.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Clicks every ImageButton child of the toolbar, then waits for the fragment change.
     */
    private void clickBack() {
        Toolbar toolbar = (Toolbar) find(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        TestData.idleFor(50);
    }
}
