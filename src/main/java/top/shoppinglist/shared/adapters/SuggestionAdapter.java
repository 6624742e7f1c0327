/*
 * Drives an autocomplete list of products: setAllItems stores the full set, the Filter from
 * getFilter picks the names that contain the typed text, and getView draws each match with that
 * text highlighted. publishResults writes filteredItems and query together. getCount, getItem and
 * getView read only filteredItems, so the rows shown change only when a filter pass finds matches.
 */
package top.shoppinglist.shared.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import top.shoppinglist.shared.R;
import top.shoppinglist.shared.model.Product;

public class SuggestionAdapter extends BaseAdapter implements Filterable {

    private final List<Product> allItems = new ArrayList<>();
    private final List<Product> filteredItems = new ArrayList<>();
    /**
     * Holds the constraint from the last pass that found matches; highlightMatch uses it to locate
     * the part of each name to emphasise.
     */
    private CharSequence query;

    private static class ViewHolder {
        public TextView label;
    }

    private SpannableStringBuilder highlightMatch(String name, CharSequence query) {

        String lowerName = name.toLowerCase();
        String lowerQuery = query.toString().toLowerCase();

        SpannableStringBuilder ssb = new SpannableStringBuilder(name);
        // The whole name is drawn light grey first, then the first case-insensitive occurrence of
        // the query is made bold and black; for 'Pineapple' and 'app' that covers characters 4 to
        // 7, end exclusive.
        ssb.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.setSpan(new StyleSpan(Typeface.BOLD), lowerName.indexOf(lowerQuery),
                lowerName.indexOf(lowerQuery) + lowerQuery.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), lowerName.indexOf(lowerQuery),
                lowerName.indexOf(lowerQuery) + lowerQuery.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    private List<Product> filterItems(String query) {
        List<Product> res = new ArrayList<>();
        for (Product item : allItems) {
            // Prefix matches go to the front with add(0), so they end up in reverse order: for
            // apple, pineapple, apricot and the query 'ap', the result is apricot, apple,
            // pineapple.
            if (item.name.toLowerCase().contains(query.toLowerCase())) {
                if (item.name.toLowerCase().startsWith(query.toLowerCase()))
                    res.add(0, item);
                else {
                    res.add(item);
                }
            }
        }
        return res;
    }

    public List<Product> getAllItems() {
        return allItems;
    }

    public Product getFilteredItem(int position) {
        return filteredItems.get(position);
    }

    public void setAllItems(List<Product> allItems) {
        this.allItems.clear();
        // No notification here; the suggestions shown change only after the next filter pass.
        this.allItems.addAll(allItems);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Gives the text view the product name when a suggestion is picked.
                return ((Product) resultValue).name;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0, which publishResults treats the same as no
                // matches.
                if (constraint != null) {
                    List<Product> matches = filterItems(constraint.toString());
                    filterResults.values = matches;
                    filterResults.count = matches.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    filteredItems.clear();
                    filteredItems.addAll((List<Product>) results.values);
                    query = constraint;
                    notifyDataSetChanged();
                } else {
                    // With no matches, the previous filteredItems and query are kept and the
                    // adapter is only marked invalid.
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return getFilteredItem(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The highlight is rebuilt on every bind from the current query.
        holder.label.setText(highlightMatch(getFilteredItem(position).name, query));
        return convertView;
    }
}
