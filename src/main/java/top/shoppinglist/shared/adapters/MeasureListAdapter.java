/*
 * Shows measure strings in a RecyclerView, one measure_list_item row per entry. setMeasures copies
 * in a new list and redraws all rows. Binding reads the entry at the row's position, and
 * getMeasure returns that same entry.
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
import top.shoppinglist.shared.holder.MeasureHolder;

public class MeasureListAdapter extends RecyclerView.Adapter {

    private final ArrayList<String> measures = new ArrayList<>();

    public MeasureListAdapter() {
    }

    @Override
    public int getItemCount() {
        return measures.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateMeasureView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder always producing a MeasureHolder.
        bindMeasure((MeasureHolder) holder, position);
    }


    public MeasureHolder inflateMeasureView(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the layout
        View view = inflater.inflate(R.layout.measure_list_item, parent, false);
        return new MeasureHolder(view);
    }

    public void setMeasures(List<String> measures) {
        this.measures.clear();
        // The entries are copied, so later changes to the caller's list stay hidden until the next
        // call.
        this.measures.addAll(measures);
        notifyDataSetChanged();
    }

    public void bindMeasure(MeasureHolder holder, int position) {
        final String measure = measures.get(position);
        holder.setMeasure(measure);
    }

    public String getMeasure(int position) {
        // Positions outside 0 to getItemCount() - 1 throw IndexOutOfBoundsException.
        return measures.get(position);
    }
}
