/*
 * Tests the home-screen widget as its host and its user would drive it. setUp seeds three lists in
 * a saved order, with items in Home, and creates a widget through Robolectric's AppWidgetManager
 * shadow. Each widget action starts GetListIntentService, and runServices handles those intents
 * before the widget's views are read. Rows come from ShoppingListWidgetService's factory, lists
 * are picked through ChooseListActivity, and row taps go through a ListView adapter that plays the
 * host's part.
 */
package top.shoppinglist.shared.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import top.shoppinglist.shared.R;
import top.shoppinglist.shared.TestData;
import top.shoppinglist.shared.activities.ChooseListActivity;
import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.ShoppingList;

/**
 * The home-screen widget, driven as its host and its user would.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private String uid;
    private String home, party, work;
    /**
     * The id handed out when the widget is created. view() looks up the widget's current views
     * under this id.
     */
    private int widgetId;

    /** The user opens the app, owns three lists (saved order work, home, party) and leaves it. */
    @Before
    public void setUp() {
        TestData.reset();
        // MainActivity is started because reset() signed everyone out and the next line needs a
        // signed-in user. Destroying it before Milk is added marks when the user last looked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        home = addList("Home", 3);
        party = addList("Party", 5);
        work = addList("Work", 7);
        // The saved order, work, home, party, differs from the order the lists were created in.
        // This lets the tests check that the widget and the chooser follow the saved order.
        TestData.root().child("listsOrder").child(uid).setValue(Arrays.asList(work, home, party));
        DatabaseReference items = TestData.root().child("lists").child(home).child("items");
        items.push().setValue(new ShoppingItem("Bread", 1, 1, "2", "pcs", "Bakery", true, "", "000"));
        TestData.idle();
        main.pause().stop().destroy();
        // Another member adds an item after the user last looked
        long later = System.currentTimeMillis() + 1000;
        // Milk's two time fields are set a second ahead of now, so it counts as added after the
        // user last looked and gets the new-item badge.
        items.push().setValue(new ShoppingItem("Milk", later, later, "1", "l", "Dairy", false, "", "001"));
        TestData.idle();

        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget makes its provider start services, which runServices then handles.
        widgetId = widgets.createWidget(ShoppingListsAppWidgetProvider.class, R.layout.appwidget);
        runServices();
    }

    private String addList(String name, int colorKey) {
        DatabaseReference ref = TestData.root().child("lists").push();
        ref.setValue(new ShoppingList(name, 1, 1, null, colorKey, Collections.singletonMap(uid, true)));
        TestData.root().child("userLists").child(uid).child(ref.getKey()).setValue(true);
        return ref.getKey();
    }

    /** Runs the services that the widget started, as the system would, until all is quiet. */
    private void runServices() {
        TestData.idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(GetListIntentService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildService(GetListIntentService.class, intent).create().get().onHandleIntent(intent);
            TestData.idle();
        }
    }

    private View view(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * performClick returns true only when a click listener ran, so the assert fails if the button
     * has no action.
     */
    private void click(int id) {
        assertTrue(view(id).performClick());
        runServices();
    }

    /** The rows as the host's adapter gets them from the widget's service. */
    private RemoteViewsFactory rows() {
        RemoteViewsFactory factory = Robolectric.buildService(ShoppingListWidgetService.class).create().get()
                .onGetViewFactory(new Intent(app, ShoppingListWidgetService.class));
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /**
     * Inflates the row's RemoteViews into a real view so its text, spans and visibility can be
     * read.
     */
    private View row(RemoteViewsFactory factory, int position) {
        return factory.getViewAt(position).apply(app, new FrameLayout(app));
    }

    /**
     * Clicks the given position in the chooser. The activity must finish on its own, and the
     * services it started are then run.
     */
    private void chooseList(int position) {
        ActivityController<ChooseListActivity> choose = Robolectric.buildActivity(ChooseListActivity.class).setup();
        ListView list = choose.get().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(choose.get().isFinishing());
        choose.pause().stop().destroy();
        runServices();
    }

    @Test
    public void chosenListShowsItsItemsStepsInTheSavedOrderAndOpensTheApp() {
        // Before any list is chosen, the header shows the app's name and there are no rows.
        assertEquals(app.getString(R.string.app_name), text(R.id.name_btn));
        assertEquals(0, rows().getCount());

        ActivityController<ChooseListActivity> choose = Robolectric.buildActivity(ChooseListActivity.class).setup();
        ListView choices = choose.get().getListView();
        assertEquals(3, choices.getCount());
        assertEquals("Work", choices.getItemAtPosition(0));
        choose.pause().stop().destroy();
        chooseList(1);

        assertEquals("Home", text(R.id.name_btn));
        // The header colour is spectrum_colors at Home's colorKey, 3.
        assertEquals(app.getResources().getIntArray(R.array.spectrum_colors)[3],
                ((ColorDrawable) view(R.id.appwidget_header).getBackground()).getColor());
        // Home sits between Work and Party in the saved order, so the previous and next buttons
        // show those names.
        assertEquals("Work", text(R.id.prev_btn));
        assertEquals("Party", text(R.id.next_btn));
        assertEquals(View.VISIBLE, view(R.id.next_btn).getVisibility());

        RemoteViewsFactory factory = rows();
        // Milk, unbought and newer than the last visit, comes first with its badge. Bread is
        // bought, so its whole name, characters 0 to 5, carries one strikethrough span, and it has
        // no badge.
        assertEquals(2, factory.getCount());
        View milk = row(factory, 0);
        assertEquals("Milk", ((TextView) milk.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, milk.findViewById(R.id.new_item_badge).getVisibility());
        TextView bread = (TextView) row(factory, 1).findViewById(R.id.name);
        assertEquals("Bread", bread.getText().toString());
        assertEquals(1, ((Spanned) bread.getText()).getSpans(0, 5, StrikethroughSpan.class).length);
        assertEquals(View.GONE, row(factory, 1).findViewById(R.id.new_item_badge).getVisibility());

        // Party is last in the order, so the next button is hidden there. Two steps back reach
        // Work, which is first, so the previous button is hidden there.
        click(R.id.next_btn);
        assertEquals("Party", text(R.id.name_btn));
        assertEquals("Home", text(R.id.prev_btn));
        assertEquals(View.GONE, view(R.id.next_btn).getVisibility());
        assertEquals(0, rows().getCount());
        click(R.id.prev_btn);
        click(R.id.prev_btn);
        assertEquals("Work", text(R.id.name_btn));
        assertEquals(View.GONE, view(R.id.prev_btn).getVisibility());

        // Tapping the name opens MainActivity on the shown list through list_id_extra, and the
        // activity indeed shows Work.
        view(R.id.name_btn).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(work, open.getStringExtra("list_id_extra"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        TestData.idle();
        assertEquals("Work", ((TextView) main.get().findViewById(R.id.title)).getText().toString());
        main.pause().stop().destroy();

        view(R.id.all_lists_btn).performClick();
        assertEquals(ChooseListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The host fills the widget's list view from the service's rows and the user taps one. */
    private void tapRow(int position) {
        // Sets an adapter that loads rows from the factory, then measures and lays out the widget
        // at 480×800 so the ListView creates child views to click. The item id passed on the click
        // is the factory's own id for that row.
        final RemoteViewsFactory factory = rows();
        ListView list = (ListView) view(R.id.list);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews views = factory.getViewAt(position);
                // As RemoteViewsAdapter marks each row it loads
                views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return views.apply(app, parent);
            }
        });
        View root = widgets.getViewFor(widgetId);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(position), position, factory.getItemId(position));
        runServices();
    }

    /**
     * Reads an item of the Home list straight from the database.
     */
    private ShoppingItem item(String key) {
        return TestData.read(TestData.root().child("lists").child(home).child("items").child(key))
                .getValue(ShoppingItem.class);
    }

    @Test
    public void tappingAnItemTogglesItRefreshReloadsAndALeftListFallsBack() {
        chooseList(1);
        DataSnapshot items = TestData.read(TestData.root().child("lists").child(home).child("items"));
        String bread = null, milk = null;
        // Push keys are generated, so the two item keys are found by name.
        for (DataSnapshot item : items.getChildren()) {
            if (item.getValue(ShoppingItem.class).getName().equals("Milk")) milk = item.getKey();
            else bread = item.getKey();
        }

        // Row 0 is Milk, so the tap marks it bought. Tapping row 1, where Milk sits after the
        // redraw, unmarks it.
        tapRow(0);
        assertTrue(item(milk).isBought());
        // Redrawn: both bought, Bread first, Milk struck through
        TextView second = (TextView) row(rows(), 1).findViewById(R.id.name);
        assertEquals("Milk", second.getText().toString());
        // Checking only the first character is enough to show the span is present.
        assertEquals(1, ((Spanned) second.getText()).getSpans(0, 1, StrikethroughSpan.class).length);
        tapRow(1);
        assertFalse(item(milk).isBought());

        // Another device deletes Bread and changes Milk; a tap on the stale row recreates nothing
        TestData.root().child("lists").child(home).child("items").child(bread).removeValue();
        TestData.idle();
        // The widget's rows are stale here. Tapping the row that pointed at Bread must not write
        // the item back, and a reload shows one row.
        tapRow(1);
        assertNull(TestData.read(TestData.root().child("lists").child(home).child("items").child(bread)).getValue());
        assertEquals(1, rows().getCount());
        TestData.root().child("lists").child(home).child("items").child(milk).child("quantity").setValue("6");
        TestData.idle();
        // The refresh button reloads the list, so the quantity changed elsewhere appears.
        click(R.id.refresh);
        assertEquals("6", ((TextView) row(rows(), 0).findViewById(R.id.qty)).getText().toString());

        // The user leaves the list on another device
        TestData.root().child("userLists").child(uid).child(home).removeValue();
        TestData.idle();
        click(R.id.refresh);
        assertEquals(app.getString(R.string.app_name), text(R.id.name_btn));
        assertEquals(0, rows().getCount());
        String index = PreferenceManager.getDefaultSharedPreferences(app).getString("appwidget_all_lists", "");
        // The stored index is also the assert's message, so a failure shows what was kept.
        assertFalse(index, index.contains(home));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("appwidget_current_list_id", null));
    }
}
