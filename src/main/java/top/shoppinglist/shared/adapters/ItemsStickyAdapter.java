/*
 * Backs the RecyclerView of ShoppingItem rows in one list, with sticky headers grouped by
 * groupMode: 1 by the first letter of the name, 0 by category, and 2 without labels. Bought items
 * are kept out of that grouping: getHeaderId gives all of them id 0, and getHeaderText labels them
 * with boughtLabel. bindItem fills in each row and marks items updated after referenceTime. A tap
 * goes to OnItemClickListener together with the row's holder. moveItem reorders rows in place, but
 * only among unbought items.
 */
package top.shoppinglist.shared.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Collections;

import top.shoppinglist.shared.R;
import top.shoppinglist.shared.holder.ShoppingItemHolder;
import top.shoppinglist.shared.model.ShoppingItem;

public class ItemsStickyAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    private final ArrayList<ShoppingItem> items = new ArrayList<>();
    private final OnItemClickListener listener;
    private int groupMode;
    private final String boughtLabel;
    /**
     * Fixed at construction and compared with each item's updatedAt to decide the new badge, so
     * using a later time requires a new adapter.
     */
    private final long referenceTime;

    public interface OnItemClickListener {
        void onItemClick(ShoppingItem item, ShoppingItemHolder holder);
    }

    public ItemsStickyAdapter(OnItemClickListener listener, int groupMode, String boughtLabel, long referenceTime) {
        // getItemId returns createdAt, so every item needs its own createdAt for the stable ids to
        // stay distinct.
        setHasStableIds(true);
        this.listener = listener;
        this.groupMode = groupMode;
        this.boughtLabel = boughtLabel;
        this.referenceTime = referenceTime;
    }

    private String getHeaderText(int position) {
        ShoppingItem item = items.get(position);
        // Starting from null means mode 2, and any mode not listed, produce no label.
        String res = null;
        switch (groupMode) {
            case 1: // grouped by first letter
                res = item.isBought() ? boughtLabel : item.getName().substring(0, 1);
                break;
            case 0: // grouped by category
                res = item.isBought() ? boughtLabel : item.getCategory();
                break;
            case 2:
                res = null;
                break;
        }
        return res;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).createdAt;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(final ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticky_view_header, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ShoppingItemHolder) holder, position);
    }


    public ShoppingItemHolder inflateItemView(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the layout
        View view = inflater.inflate(R.layout.list_item, parent, false);
        return new ShoppingItemHolder(view);
    }

    public ArrayList<ShoppingItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<ShoppingItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public ShoppingItem getItemAt(int position) {
        return items.get(position);
    }

    public void bindItem(final ShoppingItemHolder holder, int position) {
        final ShoppingItem item = items.get(position);
        holder.setName(item.getName());
        // Both fields are written in either branch, so a recycled holder never keeps the quantity
        // or measure of its previous item.
        if (!item.quantity.isEmpty()) {
            holder.setQty(item.quantity);
            holder.setMeasure(item.measure);
        } else {
            holder.setQty("");
            holder.setMeasure("");
        }
        holder.setChecked(item.isBought());
        // Show the new item badge only for items updated after the reference time
        if (item.updatedAt > referenceTime) {
            // An item updated exactly at referenceTime counts as seen and gets no badge.
            holder.setNewItemBadgeVisible(true);
        } else {
            holder.setNewItemBadgeVisible(false);
        }
        holder.setComment(item.comment);
        // The holder is passed along with the item so the listener can act on this row's views.
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(item, holder);
            }
        });
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no label, as in mode 2, the header view keeps whatever text it already had.
        if (getHeaderText(position) != null)
            ((TextView) holder.itemView).setText(getHeaderText(position));
    }

    @Override
    public long getHeaderId(int position) {
        ShoppingItem item = items.get(position);
        long res;
        switch (groupMode) {
            case 1: // grouped by first letter
                // Lowercasing makes 'Milk' and 'mango' share id 109; bought items all get 0, which
                // no letter yields, so they form a separate group.
                res = item.isBought() ? 0 : item.getName().toLowerCase().charAt(0);
                break;
            case 0: // grouped by category
                // Case is ignored, so 'Dairy' and 'dairy' share a header, while bought items still
                // collapse into group 0.
                res = item.isBought() ? 0 : Math.abs(item.getCategory().toLowerCase().hashCode());
                break;
            case 2:
                res = -1;
                break;
            default:
                res = -1;
        }
        return res;
    }

    public void moveItem(int from, int to) {
        // The swap happens only when both positions hold unbought items, so a row cannot move into
        // or out of the bought part; otherwise nothing changes and no notification is sent.
        if (!items.get(from).isBought() && !items.get(to).isBought()) {
            Collections.swap(items, from, to);
            notifyItemMoved(from, to);
        }
    }

    /**
     * Redraws the swiped row in place after its dialog closes; the rows follow the database
     * listener, so an item that is kept stays shown.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public void setGroupMode(int groupMode) {
        // Only stores the mode; rows and headers already drawn keep their old grouping until the
        // adapter is notified.
        this.groupMode = groupMode;
    }

}
