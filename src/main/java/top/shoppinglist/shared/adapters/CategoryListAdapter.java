/*
 * Shows a list of category strings in a RecyclerView, one category_list_item row per entry.
 * setCategories replaces the whole list and triggers a full redraw, onCreateViewHolder and
 * onBindViewHolder hand off to the public inflate and bind helpers, and getCategory reads the same
 * list by position.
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
import top.shoppinglist.shared.holder.CategoryHolder;

public class CategoryListAdapter extends RecyclerView.Adapter {

    private final ArrayList<String> categories = new ArrayList<>();

    public CategoryListAdapter(){
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCategoryView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder always producing a CategoryHolder through
        // inflateCategoryView.
        bindCategory((CategoryHolder) holder, position);
    }


    public CategoryHolder inflateCategoryView(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the layout
        View view = inflater.inflate(R.layout.category_list_item, parent, false);
        return new CategoryHolder(view);
    }

    public void setCategories(List<String> categories) {
        // The entries are copied rather than kept, so later changes to the caller's list stay
        // hidden until setCategories is called again.
        this.categories.clear();
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void bindCategory(CategoryHolder holder, int position) {
        final String category = categories.get(position);
        holder.setCategory(category);
    }

    public String getCategory(int position) {
        return categories.get(position);
    }
}
