/*
 * Binds a row that shows an item name and an optional category line. The category view is either
 * shown with italic text or removed from the layout. Both paths leave it in a known state when a
 * recycled row is rebound.
 */
package top.shoppinglist.shared.holder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import top.shoppinglist.shared.R;

public class ItemHolder extends RecyclerView.ViewHolder {

    private final TextView name;
    private final TextView category;

    public ItemHolder(View itemView) {
        super(itemView);
        name = ButterKnife.findById(itemView, R.id.name);
        category = ButterKnife.findById(itemView, R.id.category);
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    public void setItalicCategory(String category) {
        // The italic span runs from index 0 to the full length, so the whole category is styled;
        // an empty category still leaves an empty but visible line.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(category);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), 0,
                spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.category.setText(spannableStringBuilder);
        // Visibility is checked first so a view that is already visible is not set again.
        if (this.category.getVisibility() != View.VISIBLE) {
            this.category.setVisibility(View.VISIBLE);
        }
    }

    public void hideCategory() {
        if (category.getVisibility() != View.GONE) {
            category.setVisibility(View.GONE);
        }
    }

}
