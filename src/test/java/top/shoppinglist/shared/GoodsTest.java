/*
 * Drives the goods dictionary screens of MainActivity under Robolectric, against a Firebase tree
 * reset per test. It checks both what the screens show and what is stored under "userGoods" and
 * "measures" for the signed-in user. Helpers act on whichever fragment fills fragment_container:
 * they type, click, pick spinner entries, press dialog buttons and swipe rows with synthetic touch
 * events, then wait through TestData so writes, listeners and animations can run. Rows are read by
 * binding every adapter position, and headers through the sticky-header decoration. Each test gets
 * a fresh activity, which tearDown pauses, stops and destroys.
 */
package top.shoppinglist.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.fragments.CategoriesFragment;
import top.shoppinglist.shared.fragments.GoodsFragment;
import top.shoppinglist.shared.fragments.MeasuresFragment;
import top.shoppinglist.shared.model.Product;

/** Goods dictionary, its categories and measures screens, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestData.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idles once more after setup so work posted during startup runs before a test begins.
        TestData.idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * The fragment shown in fragment_container; view() and the list helpers look ids up inside it,
     * so they follow whichever screen the bottom nav opened.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Unchecked cast: the caller's expected type decides T, so a view of the wrong type fails with
     * ClassCastException where it is used.
     */
    private <T extends View> T view(int id) {
        return (T) current().getView().findViewById(id);
    }

    private void openGoods() {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Opens the dictionary through the drawer menu, as a user would, then waits 500 ms for the
        // fragment change.
        nav.getMenu().performIdentifierAction(R.id.user_dict, 0);
        TestData.idleFor(500);
    }

    private void bottomNav(int id) {
        ((BottomNavigationView) view(R.id.bottom_nav)).setSelectedItemId(id);
        TestData.idleFor(500);
    }

    private DatabaseReference goodsRef() {
        // Both refs need a signed-in user; getCurrentUser() is dereferenced without a null check.
        return TestData.root().child("userGoods").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    private DatabaseReference measuresRef() {
        return TestData.root().child("measures").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** name -> category of every stored product, empty-named category entries as "/category". */
    private List<String> stored() {
        List<String> result = new ArrayList<>();
        // goods may be null when nothing was ever stored; the result is then empty.
        DataSnapshot goods = TestData.read(goodsRef());
        if (goods != null) {
            for (DataSnapshot shot : goods.getChildren()) {
                Product product = shot.getValue(Product.class);
                result.add(product.name + "/" + product.category);
            }
        }
        return result;
    }

    /** The rows' texts that the list shows, by adapter position. */
    private List<String> rows(int textId) {
        RecyclerView recycler = view(R.id.recycler_view);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        List<String> result = new ArrayList<>();
        // Each position is bound into a freshly created holder, so rows outside the visible area
        // are read too and the result has exactly getItemCount() entries.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            result.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return result;
    }

    private String header(int position) {
        RecyclerView recycler = view(R.id.recycler_view);
        // mItemDecorations is private in RecyclerView, so it is read through reflection; the first
        // sticky-header decoration found answers, and null means none is attached.
        for (Object decoration : (List<?>) ReflectionHelpers.getField(recycler, "mItemDecorations")) {
            if (decoration instanceof StickyRecyclerHeadersDecoration) {
                View header = ((StickyRecyclerHeadersDecoration) decoration).getHeaderView(recycler, position);
                return ((TextView) header).getText().toString();
            }
        }
        return null;
    }

    /** Drags the row across the list, as a finger does. */
    private void swipe(int position, boolean right) {
        RecyclerView recycler = view(R.id.recycler_view);
        // Scrolls first so the row has a holder; findViewHolderForAdapterPosition returns null for
        // rows that are not laid out.
        recycler.scrollToPosition(position);
        TestData.idleFor(50);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        float x = recycler.getWidth() / 2f;
        // Ten moves of a tenth of the width each carry the finger a whole width, right or left.
        float step = (right ? 1 : -1) * recycler.getWidth() / 10f;
        long t = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        // Drawn mid-swipe: the sticky headers and the swipe's background and icon.
        recycler.draw(new Canvas(Bitmap.createBitmap(recycler.getWidth(), recycler.getHeight(), Bitmap.Config.ARGB_8888)));
        // Lifts the finger at t + 176 ms, one 16 ms frame after the tenth move.
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x + 10 * step, y, 0));
        // Sixty 16 ms steps give the swipe's settle and any dialog it opens about a second of
        // frames.
        for (int i = 0; i < 60; i++) TestData.idleFor(16);
    }

    private void press(int button) {
        // Acts on the latest dialog from TestData.dialog(), so a press must follow the action that
        // opened it.
        TestData.dialog().getButton(button).performClick();
        TestData.idleFor(500);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        TestData.idleFor(50);
    }

    private void click(int id) {
        view(id).performClick();
        TestData.idleFor(500);
    }

    /**
     * Selects the matching entry if there is one; the assert fails the test when the spinner has
     * no such item.
     */
    private static void choose(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        assertEquals(item, spinner.getSelectedItem());
    }

    private void addProduct(String name, String category) {
        type(R.id.name_edit, name);
        // spinner2 holds the categories.
        choose((Spinner) view(R.id.spinner2), category);
        click(R.id.add_btn);
    }

    /**
     * Sets the text only; the caller presses a button to submit it.
     */
    private void dialogInput(int id, String text) {
        ((EditText) TestData.dialog().findViewById(id)).setText(text);
    }

    @Test
    public void goodsDictionary() {
        openGoods();
        // An empty dictionary gets the default goods, grouped by category under sticky headers.
        assertTrue(current() instanceof GoodsFragment);
        assertEquals(R.id.user_dict, ((BottomNavigationView) view(R.id.bottom_nav)).getSelectedItemId());
        // An empty dictionary receives 51 default products.
        assertEquals(51, stored().size());
        List<String> names = rows(R.id.name);
        assertEquals(51, names.size());
        assertEquals("Бакалея", header(0));
        // header(i) gives the group of the row at i; Кофе and Молоко are found by name, since
        // positions depend on sorting.
        assertEquals("Бакалея", header(names.indexOf("Кофе")));
        assertEquals("Молочные продукты", header(names.indexOf("Молоко")));
        assertEquals(View.GONE, ((View) view(R.id.empty_view_text)).getVisibility());

        // Add a product; a known name only changes its category.
        click(R.id.fab);
        assertEquals(View.VISIBLE, ((View) view(R.id.add_root)).getVisibility());
        // Leading and trailing spaces are trimmed and the first letter upper-cased, so "  сливки "
        // is stored as "Сливки".
        addProduct("  сливки ", "Молочные продукты");
        assertTrue(stored().contains("Сливки/Молочные продукты"));
        assertEquals("Молочные продукты", header(rows(R.id.name).indexOf("Сливки")));
        addProduct("Молоко", "Напитки");
        // 51 defaults plus Сливки; the second Молоко was not added as a new product.
        assertEquals(52, stored().size());
        assertTrue(stored().contains("Молоко/Напитки"));
        assertFalse(stored().contains("Молоко/Молочные продукты"));
        assertEquals("Напитки", header(rows(R.id.name).indexOf("Молоко")));

        // Add a category from the form: it is chosen for the product being added.
        type(R.id.name_edit, "Шоколад");
        click(R.id.add_category_btn);
        dialogInput(R.id.input, "сладости");
        press(AlertDialog.BUTTON_POSITIVE);
        // The lower-case name typed is stored capitalised and selected in the form.
        assertEquals("Сладости", ((Spinner) view(R.id.spinner2)).getSelectedItem());
        click(R.id.add_btn);
        assertTrue(stored().contains("Шоколад/Сладости"));
        // Closes the add form.
        click(R.id.cancel_btn);

        // Swipe right edits the product in place.
        swipe(rows(R.id.name).indexOf("Шоколад"), true);
        // The edit dialog opens filled with the swiped product's name.
        assertEquals("Шоколад", ((TextView) TestData.dialog().findViewById(R.id.name_edit)).getText().toString());
        dialogInput(R.id.name_edit, "Мармелад");
        choose((Spinner) TestData.dialog().findViewById(R.id.spinner2), "Сладости");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(stored().contains("Мармелад/Сладости"));
        assertFalse(stored().contains("Шоколад/Сладости"));
        assertTrue(rows(R.id.name).contains("Мармелад"));
        swipe(rows(R.id.name).indexOf("Мармелад"), true);
        // Negative cancels the edit, and the row stays.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(rows(R.id.name).contains("Мармелад"));

        // Swipe left deletes after confirmation; cancel keeps the product on screen.
        int kefir = rows(R.id.name).indexOf("Кефир");
        swipe(kefir, false);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(stored().contains("Кефир/Молочные продукты"));
        assertEquals(kefir, rows(R.id.name).indexOf("Кефир"));
        // A translationX of 0 shows that the cancelled row slid back into place.
        assertEquals(0f, ((RecyclerView) view(R.id.recycler_view)).findViewHolderForAdapterPosition(kefir).itemView.getTranslationX(), 0f);
        swipe(rows(R.id.name).indexOf("Кефир"), false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(stored().contains("Кефир/Молочные продукты"));
        assertFalse(rows(R.id.name).contains("Кефир"));
        // "Don't ask" deletes, and later swipes delete at once.
        swipe(rows(R.id.name).indexOf("Сыр"), false);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(rows(R.id.name).contains("Сыр"));
        // The dialog shown last; after "Don't ask", the next swipe must not open a new one.
        AlertDialog last = TestData.dialog();
        swipe(rows(R.id.name).indexOf("Рис"), false);
        assertFalse(rows(R.id.name).contains("Рис"));
        assertEquals(last, TestData.dialog());
        // 51 plus Сливки, Шоколад (renamed Мармелад) and the empty-named "/Сладости" category
        // entry makes 54; removing Кефир, Сыр and Рис leaves 51.
        assertEquals(51, stored().size());
    }

    @Test
    public void sortByFirstLetterIsKept() {
        openGoods();
        // Toolbar "Sort", "By name": headers become first letters and rows show their category.
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sort, 0);
        TestData.idle();
        // Item 1 of the sort dialog is "By name".
        TestData.dialog().getListView().performItemClick(null, 1, 1);
        TestData.idleFor(500);
        List<String> names = rows(R.id.name);
        assertEquals("Апельсины", names.get(0));
        assertEquals("А", header(0));
        assertEquals("Б", header(names.indexOf("Булочки")));
        // In this mode the rows show each product's category; Апельсины is in Овощи и фрукты.
        assertEquals("Овощи и фрукты", rows(R.id.category).get(0));

        // The choice is kept when the screen is made again.
        bottomNav(R.id.categories);
        bottomNav(R.id.user_dict);
        assertTrue(current() instanceof GoodsFragment);
        assertEquals("А", header(0));
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sort, 0);
        TestData.idle();
        // The sort dialog reopens with the kept choice checked.
        assertEquals(1, TestData.dialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void blankAndDuplicateNamesAddNothing() {
        // Blank product, category and measure names, and names already there, change nothing.
        openGoods();
        click(R.id.fab);
        // Snapshot taken before any attempt; every later step is checked against it.
        List<String> before = stored();
        type(R.id.name_edit, "   ");
        click(R.id.add_btn);
        click(R.id.add_category_btn);
        dialogInput(R.id.input, "  ");
        press(AlertDialog.BUTTON_POSITIVE);
        click(R.id.add_category_btn);
        // An existing Бакалея typed in lower case counts as a duplicate.
        dialogInput(R.id.input, "бакалея");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, stored());
        assertEquals(51, rows(R.id.name).size());

        bottomNav(R.id.categories);
        List<String> categories = rows(R.id.category);
        // A blank name, then an existing category in lower case, then a rename to blanks by
        // swiping the first row right.
        type(R.id.category_input, " ");
        click(R.id.add_category_btn);
        type(R.id.category_input, "напитки");
        click(R.id.add_category_btn);
        swipe(0, true);
        dialogInput(R.id.input, "  ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(categories, rows(R.id.category));
        assertEquals(before, stored());

        bottomNav(R.id.measures);
        List<String> measures = rows(R.id.measure);
        type(R.id.measure_input, "  ");
        click(R.id.add_measure_btn);
        // " кг " trims to an existing measure.
        type(R.id.measure_input, " кг ");
        click(R.id.add_measure_btn);
        swipe(0, true);
        dialogInput(R.id.input, " ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(measures, rows(R.id.measure));
        // Measures are stored as a list in display order, so the raw stored value equals the rows.
        assertEquals(measures, TestData.read(measuresRef()).getValue());
    }

    @Test
    public void categoriesAddRenameDelete() {
        openGoods();
        bottomNav(R.id.categories);
        assertTrue(current() instanceof CategoriesFragment);
        assertEquals(R.id.categories, ((BottomNavigationView) view(R.id.bottom_nav)).getSelectedItemId());
        // The seven default categories, in alphabetical order.
        assertEquals(Arrays.asList("Бакалея", "Бытовая химия", "Молочные продукты", "Мясо и рыба", "Напитки",
                "Овощи и фрукты", "Хлеб и выпечка"), rows(R.id.category));

        type(R.id.category_input, "сладости");
        click(R.id.add_category_btn);
        assertTrue(rows(R.id.category).contains("Сладости"));
        // A new category is stored as a product with an empty name, which stored() shows as
        // "/Сладости".
        assertTrue(stored().contains("/Сладости"));

        // Swipe right renames: the category's products follow.
        swipe(rows(R.id.category).indexOf("Напитки"), true);
        dialogInput(R.id.input, "питьё");
        press(AlertDialog.BUTTON_POSITIVE);
        List<String> goods = stored();
        // Renaming moves every product of Напитки to Питьё; 51 defaults plus the "/Сладости" entry
        // give 52.
        assertTrue(goods.containsAll(Arrays.asList("Вода/Питьё", "Сок/Питьё", "Минеральная вода/Питьё")));
        assertFalse(rows(R.id.category).contains("Напитки"));
        assertTrue(rows(R.id.category).contains("Питьё"));
        assertEquals(52, goods.size());

        // Swipe left deletes after confirmation: its products go, the others stay.
        int chemistry = rows(R.id.category).indexOf("Бытовая химия");
        swipe(chemistry, false);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(chemistry, rows(R.id.category).indexOf("Бытовая химия"));
        // chemistry is still the row's position, since the cancel left it in place.
        swipe(chemistry, false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(rows(R.id.category).contains("Бытовая химия"));
        goods.removeAll(Arrays.asList("Стиральный порошок/Бытовая химия", "Средство для посуды/Бытовая химия",
                "Мыло/Бытовая химия", "Шампунь/Бытовая химия", "Зубная паста/Бытовая химия", "Туалетная бумага/Бытовая химия"));
        // Deleting the category removes its six products: 52 − 6 = 46.
        assertEquals(46, goods.size());
        assertEquals(goods, stored());

        bottomNav(R.id.user_dict);
        assertTrue(current() instanceof GoodsFragment);
        // 46 stored entries show as 45 rows, because the empty-named "/Сладости" entry is not a
        // product row.
        assertEquals(45, rows(R.id.name).size());
        assertEquals("Питьё", header(rows(R.id.name).indexOf("Сок")));
    }

    @Test
    public void measuresAddRenameDelete() {
        openGoods();
        bottomNav(R.id.measures);
        assertTrue(current() instanceof MeasuresFragment);
        assertEquals(R.id.measures, ((BottomNavigationView) view(R.id.bottom_nav)).getSelectedItemId());
        // The ten default measures, in their stored order.
        List<String> measures = new ArrayList<>(Arrays.asList("шт", "кг", "г", "л", "мл", "уп", "пачка", "бутылка", "банка", "м"));
        assertEquals(measures, rows(R.id.measure));
        assertEquals(measures, TestData.read(measuresRef()).getValue());

        type(R.id.measure_input, " пучок ");
        click(R.id.add_measure_btn);
        measures.add("пучок");
        // " пучок " is trimmed and appended at the end, and kept lower-case, unlike category and
        // product names.
        assertEquals(measures, rows(R.id.measure));

        swipe(measures.indexOf("м"), true);
        dialogInput(R.id.input, "метр");
        press(AlertDialog.BUTTON_POSITIVE);
        // Renaming keeps the measure in its position.
        measures.set(measures.indexOf("м"), "метр");
        assertEquals(measures, rows(R.id.measure));

        swipe(measures.indexOf("уп"), false);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(measures, rows(R.id.measure));
        swipe(measures.indexOf("уп"), false);
        press(AlertDialog.BUTTON_POSITIVE);
        measures.remove("уп");
        assertEquals(measures, rows(R.id.measure));
        assertEquals(measures, TestData.read(measuresRef()).getValue());

        // The bottom nav still switches screens after these edits.
        bottomNav(R.id.categories);
        assertTrue(current() instanceof CategoriesFragment);
    }
}
