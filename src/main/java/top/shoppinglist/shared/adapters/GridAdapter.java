/*
 * Shows ShoppingListJson objects as grid cards and reports a tapped card through
 * OnGridItemClickListener. setItems replaces the data and redraws. bindGridItem fills in the
 * card's title, colour and item preview, or an empty state when the list has no items.
 */
package top.shoppinglist.shared.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import top.shoppinglist.shared.R;
import top.shoppinglist.shared.holder.ListHolder;
import top.shoppinglist.shared.model.json.ShoppingListJson;

public class GridAdapter extends RecyclerView.Adapter {

    private final List<ShoppingListJson> items = new ArrayList<>();
    private final OnGridItemClickListener listener;

    public interface OnGridItemClickListener {
        void onGridItemClick(ShoppingListJson shoppingList);
    }

    public GridAdapter(OnGridItemClickListener listener) {
        // Stable ids come from getItemId, which returns createdAt, so each list needs a distinct
        // createdAt; two equal values would give two rows the same id.
        setHasStableIds(true);
        this.listener = listener;
    }


    //- Public -------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).createdAt;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateGridView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGridItem((ListHolder) holder, position);
    }


    public ListHolder inflateGridView(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the layout
        View view = inflater.inflate(R.layout.grid_item, parent, false);
        return new ListHolder(view);
    }

    public void setItems(List<ShoppingListJson> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void bindGridItem(ListHolder holder, int position) {
        final ShoppingListJson lst = items.get(position);
        holder.setTitle(lst.name);
        holder.setColor(lst.colorKey);
        // A null items field is treated the same as an empty one, so showEmpty covers both cases.
        if (lst.items == null || lst.items.size() == 0){
            holder.showEmpty();
        } else {
            holder.setItems(lst.items);
        }
        // A new listener is set on every bind so that it captures the list now at this position; a
        // recycled holder drops the listener from its previous row.
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGridItemClick(lst);
            }
        });

    }
}
