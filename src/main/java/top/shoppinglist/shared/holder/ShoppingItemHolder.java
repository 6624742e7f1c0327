/*
 * Binds one editable shopping item row: checkbox, name, quantity with measure, a new-item badge
 * and an optional italic comment. setChecked restyles the text already in the views, so name, qty
 * and measure must be set before it for the strikethrough to cover the right text. The badge and
 * comment visibilities are set in both branches, which keeps recycled rows consistent.
 */
package top.shoppinglist.shared.holder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import top.shoppinglist.shared.R;

public class ShoppingItemHolder extends RecyclerView.ViewHolder {

    private final CheckBox checkbox;
    private final TextView name;
    private final TextView qty;
    private final TextView measure;
    private final TextView newItemBadge;
    private final TextView comment;

    public ShoppingItemHolder(View itemView) {
        super(itemView);
        checkbox = ButterKnife.findById(itemView, R.id.checkbox);
        name = ButterKnife.findById(itemView, R.id.name);
        qty = ButterKnife.findById(itemView, R.id.qty);
        measure = ButterKnife.findById(itemView, R.id.measure);
        newItemBadge = ButterKnife.findById(itemView, R.id.new_item_badge);
        comment = ButterKnife.findById(itemView, R.id.comment);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        itemView.setOnClickListener(clickListener);
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    public void setQty(String qty) {
        this.qty.setText(qty);
    }

    /**
     * Ticks the checkbox to match, then either strikes through or unstyles the visible texts.
     */
    public void setChecked(boolean checked) {
        checkbox.setChecked(checked);
        if (checked) {
            // Copying the current text keeps any spans it already carries, and a strikethrough is
            // then laid over all of it.
            SpannableStringBuilder spannableString = new SpannableStringBuilder(name.getText());
            // Text added later at either edge is not struck through.
            spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
;
            name.setText(spannableString);
            // Quantity and measure are restyled only when a quantity is shown; with an empty qty,
            // the measure is left as it is.
            if (qty.getText().length() != 0) {
                // One builder is reused for each field, and clearing it before the append means
                // each field gets only its own text.
                spannableString.clear();
                spannableString.append(qty.getText());
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
;
                qty.setText(spannableString);
                spannableString.clear();
                spannableString.append(measure.getText());
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
;
                measure.setText(spannableString);
            }
        } else {
            SpannableStringBuilder spannableString = new SpannableStringBuilder(name.getText());
            // clearSpans strips every span from the copy, including the strikethrough, so
            // unchecking shows the text with no styling at all.
            spannableString.clearSpans();
            name.setText(spannableString);
            if (qty.getText().length() != 0) {
                spannableString.clear();
                spannableString.append(qty.getText());
                spannableString.clearSpans();
                qty.setText(spannableString);
                spannableString.clear();
                spannableString.append(measure.getText());
                spannableString.clearSpans();
                measure.setText(spannableString);
            }
        }
    }

    public void setMeasure(String measure) {
        this.measure.setText(measure);
    }

    public void setNewItemBadgeVisible(boolean visible) {
        if (visible) {
            newItemBadge.setVisibility(View.VISIBLE);
        } else {
            newItemBadge.setVisibility(View.GONE);
        }
    }

    public void setComment(String comment) {
        // An empty comment hides the view entirely rather than leaving a blank italic line; a
        // non-empty one is shown and italicised over its full length.
        if (!comment.isEmpty()) {
            this.comment.setVisibility(View.VISIBLE);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(comment);
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), 0,
                    spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.comment.setText(spannableStringBuilder);
        } else {
            this.comment.setVisibility(View.GONE);
        }
    }
}
