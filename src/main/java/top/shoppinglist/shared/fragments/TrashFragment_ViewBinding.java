/*
 * Assigns TrashFragment's three view fields from views found by id in the inflated layout, failing
 * if any is missing or of the wrong type. unbind sets those fields back to null.
 */
package top.shoppinglist.shared.fragments;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import top.shoppinglist.shared.R;

public class TrashFragment_ViewBinding implements Unbinder {
  private TrashFragment target;

  public TrashFragment_ViewBinding(TrashFragment target, View source) {
    this.target = target;

    target.empty = Utils.findRequiredViewAsType(source, R.id.empty_view_text, "field 'empty'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    TrashFragment target = this.target;
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.empty = null;
    target.recyclerView = null;
    target.toolbar = null;
  }
}
