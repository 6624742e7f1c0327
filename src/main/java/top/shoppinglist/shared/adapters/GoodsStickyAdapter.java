/*
 * Backs a RecyclerView of products with sticky section headers from the timehop library, grouping
 * rows by the int groupMode: 1 groups by the first character of the name, while 0 and any other
 * value group by category. getHeaderId decides where one group ends and the next begins, and
 * getHeaderText supplies the label drawn in that header. bindGoods adjusts each row to the same
 * mode. The product list changes only through setGoods, which redraws every row.
 */
package top.shoppinglist.shared.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import top.shoppinglist.shared.R;
import top.shoppinglist.shared.holder.ItemHolder;
import top.shoppinglist.shared.model.Product;

public class GoodsStickyAdapter extends RecyclerView.Adapter implements com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    private final ArrayList<Product> goods = new ArrayList<>();
    /**
     * Read on every bind and header lookup, so a change made through setGroupMode shows only as
     * rows are bound again.
     */
    private int groupMode;

    public GoodsStickyAdapter(int groupMode) {
        this.groupMode = groupMode;
    }

    /**
     * The header text must follow the same grouping as getHeaderId, or rows in one group would show
     * different labels.
     */
    private String getHeaderText(int position) {
        Product item = goods.get(position);
        String res;
        switch (groupMode) {
            case 1: // grouped by name
                // Throws on an empty name, while getHeaderId maps an empty name to -1.
                res = item.name.substring(0, 1);
                break;
            case 0: // grouped by category
                res = item.category;
                break;
            default:
                res = item.category;
        }
        return res;
    }

    @Override
    public int getItemCount() {
        return goods.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(final ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticky_view_header, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateGoodsView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGoods((ItemHolder) holder, position);
    }


    public ItemHolder inflateGoodsView(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the layout
        View view = inflater.inflate(R.layout.goods_list_item, parent, false);
        return new ItemHolder(view);
    }

    /**
     * Returns the live internal list, not a copy, so edits made through it skip the change
     * notifications.
     */
    public List<Product> getGoods() {
        return goods;
    }

    /**
     * No sorting happens here; rows appear in the order given.
     */
    public void setGoods(List<Product> goods) {
        this.goods.clear();
        this.goods.addAll(goods);
        notifyDataSetChanged();
    }

    public Product getGoodsAt(int position) {
        return goods.get(position);
    }

    /**
     * Redraws the swiped row in place after its dialog closes; the list itself follows the
     * database listener, so a kept product stays shown.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public void bindGoods(ItemHolder holder, int position) {
        Product item = goods.get(position);
        holder.setName(item.name);
        switch (groupMode) {
            case 1: // grouped by name
                // In name mode the header carries only the first letter, so the row shows its
                // category in italics; in category mode and any other mode the category is hidden.
                holder.setItalicCategory(item.category);
                break;
            case 0: // grouped by category
                holder.hideCategory();
                break;
            default:
                holder.hideCategory();
        }
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(getHeaderText(position));
    }

    @Override
    public long getHeaderId(int position) {
        Product item = goods.get(position);
        long res;
        switch (groupMode) {
            case 1: // grouped by name
                // Case is ignored: 'Apple' and 'avocado' both give 'a', char value 97, so they
                // share one header.
                res = item.name.isEmpty() ? -1 : item.name.toLowerCase().charAt(0);
                break;
            case 0: // grouped by category
                // Lowercasing before hashing puts 'Dairy' and 'dairy' under one header, and
                // Math.abs turns a negative hash into a positive id.
                res = Math.abs(item.category.toLowerCase().hashCode());
                break;
            default:
                // Any other mode gives every row the id -1, so no row differs from its neighbour.
                res = -1;
        }
        return res;
    }

    public void setGroupMode(int groupMode) {
        // Only stores the mode; the adapter must be notified, for example through setGoods, before
        // the new grouping appears.
        this.groupMode = groupMode;
    }

}
