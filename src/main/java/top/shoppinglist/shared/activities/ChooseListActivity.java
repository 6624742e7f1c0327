/*
 * Shows the names of the lists saved as JSON in the appwidget_all_lists preference and, when one
 * is tapped, broadcasts that list's key to the widget provider as a switch-list action, then
 * closes. The parsed ListIndex is kept from onCreate to the tap so a row position can be mapped
 * back to its list.
 */
package top.shoppinglist.shared.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import top.shoppinglist.shared.json.ListIndex;
import top.shoppinglist.shared.widget.ShoppingListsAppWidgetProvider;

/**
 * Lets the widget's user pick one of the lists saved under appwidget_all_lists.
 */
public class ChooseListActivity extends ListActivity {

    private ListIndex listIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "[]" default turns a missing preference into an empty index, so the screen shows no
        // rows.
        listIndex = new ListIndex(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("appwidget_all_lists", "[]"));
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> list : listIndex.lists) {
            names.add(list.get("name"));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, ShoppingListsAppWidgetProvider.class);
        intent.setAction("top.shoppinglist.shared.action.SWITCH_LIST_ACTION");
        // The position indexes listIndex.lists directly, which works because onCreate added the
        // names to the adapter in the same order.
        intent.putExtra("list_id_extra", listIndex.lists.get(position).get("key"));
        sendBroadcast(intent);
        finish();
    }
}
