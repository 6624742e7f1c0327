/*
 * Supplies strings to a spinner with one chosen entry moved to the top. Rows reuse recycled views
 * through a ViewHolder kept in the view's tag.
 */
package top.shoppinglist.shared.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import top.shoppinglist.shared.R;

public class PinnedStringSpinnerAdapter extends BaseAdapter {

    private static class ViewHolder {
        TextView label;
    }

    private final List<String> items = new ArrayList<>();

    public int indexOfItem(String item){
        return items.indexOf(item);
    }

    public void setItemsPinningFirst(List<String> items, String firstItem){
        this.items.clear();
        this.items.addAll(items);
        // remove(Object) drops only the first equal entry before the item goes in at index 0, so
        // [b, a, c] with a becomes [a, b, c]. If firstItem is absent it is still inserted, adding
        // one entry, and any duplicate further down stays.
        this.items.remove(firstItem);
        this.items.add(0, firstItem);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row rather than the string.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            viewHolder.label = ButterKnife.findById(convertView, R.id.tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.label.setText(items.get(position));
        return convertView;
    }
}
