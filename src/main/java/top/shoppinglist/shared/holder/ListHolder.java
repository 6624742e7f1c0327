/*
 * Binds a card that shows a shopping list's title and a compact preview of its items. Each fill
 * method clears the item container, inflates one minimal row per item, shows the container and
 * hides the empty label; showEmpty reverses those two visibilities. setItems works from parsed
 * JSON items, while setItemsWithNewBadge works from model items and a cutoff time for new badges.
 * The title also carries the list's theme color and an optional shared icon.
 */
package top.shoppinglist.shared.holder;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.json.ShoppingItemJson;

public class ListHolder extends RecyclerView.ViewHolder {

    private final TextView title;
    private final TextView empty;
    private final LinearLayout list;

    public ListHolder(View itemView) {
        super(itemView);
        title = ButterKnife.findById(itemView, R.id.title);
        empty = ButterKnife.findById(itemView, R.id.empty);
        list = ButterKnife.findById(itemView, R.id.list);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        itemView.setOnClickListener(clickListener);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setItems(List<ShoppingItemJson> items) {
        // Rows from an earlier bind are dropped first because the card may be recycled for another
        // list; without this, rows would pile up across binds.
        list.removeAllViews();
        list.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        for (ShoppingItemJson item : items) {
            // Passing the container as parent with attachToRoot false lets its layout params
            // apply, while the row itself is added explicitly further down.
            View view = LayoutInflater.from(list.getContext()).inflate(R.layout.list_item_min, list, false);
            TextView name = ButterKnife.findById(view, R.id.name);
            if (item.bought) {
                SpannableStringBuilder spannableString = new SpannableStringBuilder(item.name);
                // Bought items are struck through.
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(spannableString);
            } else {
                name.setText(item.name);
            }
            list.addView(view);
        }
    }

    /**
     * Example: with timestamp 1000, an item whose updatedAt is 1001 gets a visible badge and one
     * with exactly 1000 does not; the badge is set in both cases, so every row has a defined
     * state.
     */
    public void setItemsWithNewBadge(List<ShoppingItem> items, long timestamp) {
        list.removeAllViews();
        list.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        for (ShoppingItem item : items) {
            View view = LayoutInflater.from(list.getContext()).inflate(R.layout.list_item_min, list, false);
            TextView name = ButterKnife.findById(view, R.id.name);
            TextView newItemBadge = ButterKnife.findById(view, R.id.new_item_badge);
            if (item.isBought()) {
                SpannableStringBuilder spannableString = new SpannableStringBuilder(item.getName());
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(spannableString);
            } else {
                name.setText(item.getName());
            }

            // Items updated after the given time are marked as new
            if (item.updatedAt > timestamp) {
                newItemBadge.setVisibility(View.VISIBLE);
            } else {
                newItemBadge.setVisibility(View.GONE);
            }
            list.addView(view);
        }
    }

    public void setColor(int colorKey) {
        // colorKey is first mapped to a theme index, then to that theme's primary color resource,
        // which becomes the title background.
        title.setBackgroundResource(AppUtils.getPrimaryColorResId(itemView.getContext(), AppUtils.getThemeForIndex(colorKey)));
    }

    public void showEmpty() {
        list.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
    }

    public void showSharedIcon(boolean shared) {
        // Sets or clears the drawable, so a recycled card never keeps another list's icon.
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, shared ? R.drawable.ic_people_24dp : 0, 0);
    }
}
