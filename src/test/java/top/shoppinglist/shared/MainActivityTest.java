/*
 * Robolectric tests that drive MainActivity through its real views and check what it shows. Each
 * test resets TestData, then starts the activity through start(), which builds the launch Intent,
 * runs setup and idles. The test then clicks views, menus and dialogs, idling after each action,
 * and asserts on the screen or on Firebase. Helpers such as seedList, item, shown, grid, card and
 * cardText come statically from AllListsTest. Every controller a test starts is paused, stopped
 * and destroyed before the test ends.
 */
package top.shoppinglist.shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.shoppinglist.shared.AllListsTest.*;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.thebluealliance.spectrum.internal.ColorItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.activities.PrefsActivity;
import top.shoppinglist.shared.fragments.AllListsFragment;
import top.shoppinglist.shared.fragments.ListFragment;
import top.shoppinglist.shared.widget.ShoppingListsAppWidgetProvider;

/** Start on a list, settings, and sign-in from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so assertions such as card 0 reading "Party: Cake" depend only
        // on the data each test seeds itself.
        TestData.reset();
    }

    /**
     * A null listIdExtra leaves the extra out entirely, while a string is passed even if no list
     * has that id. setup() takes the activity through create, start and resume, and the idle call
     * lets pending work finish before the caller reads views.
     */
    private static ActivityController<MainActivity> start(String listIdExtra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (listIdExtra != null) intent.putExtra("list_id_extra", listIdExtra);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestData.idle();
        return controller;
    }

    private static View toolbarButton(MainActivity activity) {
        // The toolbar belongs to the fragment now shown, not to the activity, so it is looked up
        // again on every call.
        Toolbar toolbar = (Toolbar) shown(activity).getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        // The navigation icon is taken to be the first ImageButton child of the toolbar; having
        // none fails the test here rather than with a null pointer later.
        throw new AssertionError("no navigation button");
    }

    @Test
    public void startsOnAllListsOrOnTheListOfTheIntent() {
        String listId = seedList("Party", 2, 1000, null, item("Cake", false));
        // Both a missing extra and an id that matches no seeded list must fall back to the
        // all-lists screen.
        for (String noList : new String[]{null, "no_list_id"}) {
            ActivityController<MainActivity> controller = start(noList);
            assertTrue(shown(controller.get()) instanceof AllListsFragment);
            assertEquals("Party: Cake", cardText(card(grid(controller.get()), 0)));
            // Each activity is torn down before the next start, so only one MainActivity is live
            // at a time.
            controller.pause().stop().destroy();
        }

        ActivityController<MainActivity> controller = start(listId);
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof ListFragment);
        // When the list is opened from the intent, the fragment carries this flag, and pressing
        // the navigation button then returns to the grid of all lists.
        assertTrue(shown(activity).getArguments().getBoolean("shown_from_intent_extra"));
        assertEquals("Party", ((TextView) shown(activity).getView().findViewById(R.id.title)).getText().toString());
        toolbarButton(activity).performClick();
        TestData.idle();
        assertTrue(shown(activity) instanceof AllListsFragment);
        assertEquals("Party: Cake", cardText(card(grid(activity), 0)));
        controller.pause().stop().destroy();
    }

    @Test
    public void logInWithAnEmailFromTheDrawerAndLogOut() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        // A fresh start is expected to be signed in anonymously, which is why the menu offers "Log
        // in".
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        TextView email = (TextView) nav.getHeaderView(0).findViewById(R.id.email);
        toolbarButton(activity).performClick();
        // The drawer opens with an animation, so each pass advances the main looper by one 16 ms
        // frame and calls computeScroll to step it, for at most 60 frames, about 960 ms.
        for (int i = 0; i < 60 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Log in", nav.getMenu().findItem(R.id.log_in_log_out).getTitle().toString());

        // A blank entry is tried first and then a padded address. Only the end state is checked,
        // and the stored email is expected without the surrounding spaces.
        for (String typed : new String[]{"   ", " ann@example.com "}) {
            nav.getMenu().performIdentifierAction(R.id.log_in_log_out, 0);
            TestData.idle();
            // Each round fetches the dialog just opened by the menu action, not one left over from
            // the previous round.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.input)).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestData.idle();
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertFalse(user.isAnonymous());
        assertEquals("ann@example.com", user.getEmail());
        assertEquals("ann@example.com", email.getText().toString());
        assertEquals("Log out", nav.getMenu().findItem(R.id.log_in_log_out).getTitle().toString());
        assertTrue(shown(activity) instanceof AllListsFragment);

        // Logging out needs no dialog: the user is anonymous again, the header email is cleared
        // and the menu item reads "Log in" again.
        nav.getMenu().performIdentifierAction(R.id.log_in_log_out, 0);
        TestData.idle();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals("", email.getText().toString());
        assertEquals("Log in", nav.getMenu().findItem(R.id.log_in_log_out).getTitle().toString());
        controller.pause().stop().destroy();
    }

    /** The row of a preference in the settings list, bound as the list shows it. */
    private static int position(ListView list, String key) {
        // Adapter rows can hold things other than Preference objects, so each row is type-checked
        // before its key is compared; the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) return i;
        }
        throw new AssertionError("no preference " + key);
    }

    private static View tap(ListView list, String key) {
        int i = position(list, key);
        // The row is built through the adapter with no recycled view rather than taken from the
        // list's children, so it exists even if the list has not laid it out. It is returned so
        // callers can reach widgets inside it, such as the seek bar.
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
        TestData.idle();
        return row;
    }

    /**
     * A depth-first walk in child order, so the indexes in found follow the order in which the
     * dialog lays out its swatches.
     */
    private static void findColorItems(View view, List<ColorItem> found) {
        if (view instanceof ColorItem) found.add((ColorItem) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findColorItems(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void settingsChangeOrientationTextSizeAndRefreshTheWidget() {
        seedList("Party", 0, 1000, null, item("Cake", false));
        ActivityController<MainActivity> main = start(null);
        MainActivity activity = main.get();
        Toolbar toolbar = (Toolbar) shown(activity).getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
        // Robolectric records the Intent instead of launching it, so PrefsActivity is built below
        // from that same Intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), started.getComponent().getClassName());
        // Main is paused and stopped as if covered by the settings screen; it is resumed later to
        // pick up the new values.
        main.pause().stop();

        ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class, started).setup();
        TestData.idle();
        PreferenceFragment fragment = (PreferenceFragment) prefs.get().getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        tap(list, "orientation");
        // Picks the fourth entry in the orientation dialog, which the summary check expects to be
        // "Landscape".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        TestData.idle();
        assertEquals("Landscape", fragment.findPreference("orientation").getSummary());

        // Custom size is enabled first. setProgress alone does not signal that the drag has ended,
        // so onStopTrackingTouch is called directly; the test expects progress 10 to give 20 sp
        // item text.
        tap(list, "use_custom_text_size");
        SeekBar size = (SeekBar) tap(list, "custom_text_size").findViewById(R.id.seekbar);
        size.setProgress(10);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);

        // Broadcasts sent earlier are cleared, so the check below only sees what the color change
        // sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        tap(list, "appwidget_text_color");
        List<ColorItem> colors = new ArrayList<>();
        findColorItems(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), colors);
        colors.get(1).performClick(); // white
        TestData.idle();
        assertEquals(0xFFFFFFFF, PreferenceManager.getDefaultSharedPreferences(activity).getInt("appwidget_text_color", 0));
        boolean widgetUpdated = false;
        // Passes if any recorded broadcast is an APPWIDGET_UPDATE aimed at
        // ShoppingListsAppWidgetProvider.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            widgetUpdated |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && ShoppingListsAppWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
        assertTrue(widgetUpdated);
        prefs.pause().stop().destroy();

        // Restarting main makes it read the saved preferences again; the landscape choice then
        // shows as the requested orientation.
        main.restart().resume();
        TestData.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Tapping the first card opens that list, after which grid(activity) returns the item list
        // of the list screen.
        card(grid(activity), 0).performClick();
        TestData.idle();
        RecyclerView items = grid(activity);
        TextView name = (TextView) items.getChildAt(0).findViewById(R.id.name);
        assertEquals("Cake", name.getText().toString());
        // The expected size is 20 sp converted to pixels with the activity's display metrics,
        // compared with a tolerance of 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics()),
                name.getTextSize(), 0.01f);
        main.pause().stop().destroy();
    }
}
