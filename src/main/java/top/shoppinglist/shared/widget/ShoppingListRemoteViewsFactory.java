/*
 * Serves the rows of a home-screen collection widget, built from a shopping list stored as JSON in
 * the default shared preferences under "appwidget_list". The host calls onCreate to make the item
 * list, then onDataSetChanged to reload it, and after that getCount, getViewAt and getItemId all
 * read that one list. Every row also reads its colours, text size and the last seen time stamp
 * from the preferences, so a settings change shows up on the next redraw.
 */
package top.shoppinglist.shared.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import top.shoppinglist.shared.R;
import top.shoppinglist.shared.json.ItemData;
import top.shoppinglist.shared.json.ListData;

class ShoppingListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    private final SharedPreferences prefs;
    /**
     * Null until onCreate runs, so onDataSetChanged, getCount and getViewAt depend on onCreate
     * being called first.
     */
    private List<ItemData> items;

    ShoppingListRemoteViewsFactory(Context context) {

        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

    }

    @Override
    public void onCreate() {

        items = new ArrayList<>();

    }

    @Override
    public void onDataSetChanged() {

        // Clearing first means a missing "appwidget_list" key leaves the list empty and getCount
        // returns 0, rather than showing stale rows.
        items.clear();

        String listJson = prefs.getString("appwidget_list", null);
        if (listJson != null) {
            ListData listData = new ListData(listJson);
            items.addAll(listData.items);
        }

    }

    @Override
    public void onDestroy() {

        context = null;

    }

    @Override
    public int getCount() {

        return items.size();

    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_list_item);

        // Even rows (0, 2, 4…) get the configured stripe colour and odd rows stay transparent;
        // with the default of transparent, no stripe shows at all.
        if (position % 2 == 0)
            views.setInt(R.id.item, "setBackgroundColor", prefs.getInt("appwidget_item_background_color", Color.TRANSPARENT));
        else
            views.setInt(R.id.item, "setBackgroundColor", Color.TRANSPARENT);

        int textColor = prefs.getInt("appwidget_text_color", Color.BLACK);
        views.setTextColor(R.id.name, textColor);
        views.setTextColor(R.id.qty, textColor);
        views.setTextColor(R.id.measure, textColor);

        // The stored value is read as sp, so the default of 14 means 14sp for all three text
        // views.
        int textSize = prefs.getInt("appwidget_list_item_text_size", 14);
        views.setTextViewTextSize(R.id.name, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.qty, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.measure, TypedValue.COMPLEX_UNIT_SP, textSize);

        // Positions past the current list, for example after the list shrank between getCount and
        // this call, end in the catch and return null instead of a row.
        try {

            ItemData item = items.get(position);

            if (item.bought) {

                // Bought items have their whole name struck through and set in italics.
                SpannableStringBuilder nameString = new SpannableStringBuilder(items.get(position).name);
                nameString.setSpan(new StrikethroughSpan(), 0, nameString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                nameString.setSpan(new StyleSpan(Typeface.ITALIC), 0, nameString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                views.setTextViewText(R.id.name, nameString);

                String qtyText = item.quantity;
                // An empty quantity is written as a plain empty string, because a span over zero
                // characters would have nothing to style.
                if (!qtyText.isEmpty()) {

                    SpannableStringBuilder qtyString = new SpannableStringBuilder(qtyText);
                    qtyString.setSpan(new StrikethroughSpan(), 0, qtyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    qtyString.setSpan(new StyleSpan(Typeface.ITALIC), 0, qtyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    views.setTextViewText(R.id.qty, qtyString);

                } else
                    views.setTextViewText(R.id.qty, "");

                String measureText = item.measure;
                if (!measureText.isEmpty()) {

                    SpannableStringBuilder measureString = new SpannableStringBuilder(measureText);
                    measureString.setSpan(new StrikethroughSpan(), 0, measureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    measureString.setSpan(new StyleSpan(Typeface.ITALIC), 0, measureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    views.setTextViewText(R.id.measure, measureString);

                } else
                    views.setTextViewText(R.id.measure, "");

            } else {
                views.setTextViewText(R.id.name, item.name);
                views.setTextViewText(R.id.qty, item.quantity);
                views.setTextViewText(R.id.measure, item.measure);
            }

            // Items changed since the last stored time stamp get a "new" badge
            if (item.updatedAt > prefs.getLong("last_time_stamp", 0L))
                views.setViewVisibility(R.id.new_item_badge, View.VISIBLE);
            else
                views.setViewVisibility(R.id.new_item_badge, View.GONE);

            // Only the item key travels with the click; a fill-in intent is merged into the
            // pending intent template that the widget sets on its collection view.
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("clicked_item_id_extra", item.key);
            views.setOnClickFillInIntent(R.id.item, fillInIntent);

        } catch (IndexOutOfBoundsException e) {
            views = null;
        }

        return views;

    }

    @Override
    public RemoteViews getLoadingView() {

        return null;

    }

    @Override
    public int getViewTypeCount() {

        // One view type is enough because every row inflates appwidget_list_item.
        return 1;

    }

    @Override
    public long getItemId(int position) {

        long id;

        try {
            // Uses the item's createdAt as its id, and falls back to the position when the index
            // is out of range.
            id = items.get(position).createdAt;
        } catch (IndexOutOfBoundsException e) {
            id = position;
        }

        return id;

    }

    @Override
    public boolean hasStableIds() {

        // Since ids are declared stable, two items with the same createdAt would report the same
        // id.
        return true;
    }
}
