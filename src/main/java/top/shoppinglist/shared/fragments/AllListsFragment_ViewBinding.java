/*
 * Binds AllListsFragment's views from an inflated layout. The constructor finds each required view
 * by id, casts it to the field's type and assigns the fragment fields directly. It also routes fab
 * clicks to onFabClicked. unbind clears those fields and the click listener, and may run only
 * once: a second call throws IllegalStateException because target is already null.
 */
package top.shoppinglist.shared.fragments;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import top.shoppinglist.shared.R;

public class AllListsFragment_ViewBinding implements Unbinder {
    private AllListsFragment target;

    /**
     * Kept so unbind can detach the fab's click listener.
     */
    private View fabView;

    public AllListsFragment_ViewBinding(final AllListsFragment target, View source) {
        this.target = target;

        // The quoted description names the field in the exception thrown when the id is missing
        // from the layout.
        target.empty = Utils.findRequiredViewAsType(source, R.id.empty_view_text, "field 'empty'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
        fabView = Utils.findRequiredView(source, R.id.fab, "method 'onFabClicked'");
        // The debouncing listener drops rapid repeat taps, so a double tap does not create two
        // lists.
        fabView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFabClicked();
            }
        });
    }

    @Override
    public void unbind() {
        AllListsFragment target = this.target;
        // Guards against a second unbind after onDestroyView has already cleared the bindings.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.empty = null;
        target.recyclerView = null;
        target.toolbar = null;
        target.progressBar = null;

        fabView.setOnClickListener(null);
        fabView = null;
    }
}
