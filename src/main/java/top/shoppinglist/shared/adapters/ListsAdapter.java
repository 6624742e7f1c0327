/*
 * Feeds a RecyclerView of ShoppingList cards from an internal list that setLists replaces
 * wholesale and moveItem reorders. bindItem fills each ListHolder with the title, shared icon,
 * colour, and either an empty state or the sorted preview. A tap hands that list to
 * OnListClickListener. sortMode and lastSeenTimestamp are fixed when the adapter is built.
 */
package top.shoppinglist.shared.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import top.shoppinglist.shared.R;
import top.shoppinglist.shared.holder.ListHolder;
import top.shoppinglist.shared.model.ShoppingList;

/**
 * Grid of shopping lists; each card previews its items sorted by sortMode and marks ones new
 * relative to lastSeenTimestamp.
 */
public class ListsAdapter extends RecyclerView.Adapter {

    private final List<ShoppingList> lists = new ArrayList<>();
    private final OnListClickListener listener;
    private final int sortMode;
    private final long lastSeenTimestamp;

    public interface OnListClickListener {
        void onListClick(ShoppingList shoppingList);
    }

    public ListsAdapter(OnListClickListener listener, int sortMode, long lastSeenTimestamp) {
        // Stable ids use createdAt through getItemId, so lists need distinct createdAt values.
        setHasStableIds(true);
        this.listener = listener;
        this.sortMode = sortMode;
        this.lastSeenTimestamp = lastSeenTimestamp;
    }


    //- Public -------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return lists.size();
    }

    @Override
    public long getItemId(int position) {
        return lists.get(position).createdAt;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ListHolder) holder, position);
    }


    public ListHolder inflateItemView(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the layout
        View view = inflater.inflate(R.layout.grid_item, parent, false);
        return new ListHolder(view);
    }

    /**
     * Returns the live list: after moveItem it reflects the new order, and changes made through it
     * are not announced to the view.
     */
    public List<ShoppingList> getLists() {
        return lists;
    }

    public void setLists(List<ShoppingList> lists) {
        this.lists.clear();
        this.lists.addAll(lists);
        notifyDataSetChanged();
    }

    public void bindItem(ListHolder holder, int position) {
        final ShoppingList lst = lists.get(position);
        holder.setTitle(lst.name);
        // More than one entry in users marks the list as shared; otherwise the icon is cleared.
        holder.showSharedIcon(lst.users.entrySet().size()>1);
        holder.setColor(lst.colorKey);
        // A null items field is handled like an empty one.
        if (lst.items == null || lst.items.size() == 0){
            holder.showEmpty();
        } else {
            holder.setItemsWithNewBadge(lst.getSortedItems(sortMode), lastSeenTimestamp);
        }
        // The listener is rebuilt on each bind so it captures the list at this position, not the
        // one the holder showed before.
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onListClick(lst);
            }
        });

    }

    public void moveItem(int from, int to) {
        // Swapping the entries and reporting a move keeps getItem and getItemId in step with the
        // view; for neighbouring positions such as 2 and 3, a swap and a move give the same order.
        Collections.swap(lists, from, to);
        notifyItemMoved(from, to);
    }

    public ShoppingList getItem(int position) {
        return lists.get(position);
    }
}
