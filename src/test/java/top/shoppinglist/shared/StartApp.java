/*
 * Runs the real start-up of MainActivity against one seeded list and turns the visible screen into
 * a single text: the toolbar title, one line per card in the grid, and the drawer's menu titles.
 * The text is printed and also compared with the expected start screen.
 */
package top.shoppinglist.shared;

import static org.junit.Assert.*;
import static top.shoppinglist.shared.AllListsTest.*;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.fragments.AllListsFragment;

/**
 * The README's start command, `mvn -B -o test -Dtest=StartApp`: starts the app (MainActivity)
 * under Robolectric with one stored list and prints what the screen shows. Its name keeps it out
 * of the suite's run (MainActivityTest checks the start).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TestData.reset();
        // seedList, item, shown, grid, card and cardText come from AllListsTest through its static
        // import. The list has one item left to buy and one already bought, and the card text
        // shows the bought one as ~Bread~.
        seedList("Weekend", 5, System.currentTimeMillis(), null, item("Milk", false), item("Bread", true));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs the pending main-looper work, such as database callbacks and fragment transactions,
        // so the cards exist before the screen is read.
        TestData.idle();
        assertTrue(shown(activity) instanceof AllListsFragment);

        Toolbar toolbar = (Toolbar) shown(activity).getView().findViewById(R.id.toolbar);
        StringBuilder screen = new StringBuilder("Toolbar: ").append(toolbar.getTitle());
        RecyclerView grid = grid(activity);
        // Reads every card the adapter reports, so any list beyond the seeded one would make the
        // comparison below fail.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
            screen.append("\nCard: ").append(cardText(card(grid, i)));
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        screen.append("\nDrawer:");
        for (int i = 0; i < drawer.size(); i++) screen.append(" [").append(drawer.getItem(i).getTitle()).append("]");
        System.out.println(screen);
        // The comparison turns the printed screen into a check, including the exact order of the
        // four drawer entries.
        assertEquals("Toolbar: Shopping lists\nCard: Weekend: Milk, ~Bread~\n"
                + "Drawer: [Shopping lists] [Goods] [Trash] [Log in]", screen.toString());
        // Takes the activity through pause, stop and destroy so that it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
