/*
 * Holds one row whose only content is a measure label, found once when the holder is built;
 * setMeasure then just replaces that label's text.
 */
package top.shoppinglist.shared.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import top.shoppinglist.shared.R;

public class MeasureHolder extends RecyclerView.ViewHolder {

    private final TextView measure;

    public MeasureHolder(View itemView) {
        super(itemView);
        measure = ButterKnife.findById(itemView, R.id.measure);
    }

    public void setMeasure(String measure) {
        this.measure.setText(measure);
    }
}
