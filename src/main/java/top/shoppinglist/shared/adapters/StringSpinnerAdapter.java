/*
 * Supplies a list of strings to a spinner, each shown in the tv label of a spinner_item view.
 * setItems copies the list and redraws, indexOfItem finds an entry's position, and getView reuses
 * recycled views through a ViewHolder stored in their tag.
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

public class StringSpinnerAdapter extends BaseAdapter {

    private static class ViewHolder {
        TextView label;
    }

    private final List<String> items = new ArrayList<>();

    public int indexOfItem(String item){
        return items.indexOf(item);
    }

    public List<String> getItems() {
        // Returns the live list; edits made through it are not followed by notifyDataSetChanged.
        return items;
    }

    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A fresh view is inflated only when none is offered for reuse; the holder in its tag
        // saves the view lookup on later binds.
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
