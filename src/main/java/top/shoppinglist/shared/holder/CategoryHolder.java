/*
 * Holds one row's category label, found once when the holder is built, so each later setCategory
 * call only replaces the text on that same view.
 */
package top.shoppinglist.shared.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import top.shoppinglist.shared.R;

public class CategoryHolder extends RecyclerView.ViewHolder {

    private final TextView categoryView;

    public CategoryHolder(View itemView) {
        super(itemView);
        categoryView = ButterKnife.findById(itemView, R.id.category);
    }

    public void setCategory(String category) {
        categoryView.setText(category);
    }

}
