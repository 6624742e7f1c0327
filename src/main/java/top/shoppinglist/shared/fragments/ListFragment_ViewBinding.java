/*
 * Connects a ListFragment to its inflated layout: the constructor finds each required view in the
 * source tree by id, stores it in the fragment's fields, attaches click and editor-action
 * listeners that forward to the fragment's handler methods, and loads the colors array from
 * resources. Views that carry listeners are also kept in this object's own fields so that unbind
 * can reach them again. The constructor must run against the inflated view before the fragment
 * uses its view fields, and unbind may be called only once.
 */
package top.shoppinglist.shared.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import top.shoppinglist.shared.R;

public class ListFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value is how a second unbind call is
   * detected and rejected.
   */
  private ListFragment target;

  /**
   * Views with listeners attached are held here because unbind must reach them again to clear
   * those listeners; plain field bindings need no such reference.
   */
  private View commentView;

  private View fabView;

  private View addButtonView;

  private View titleView;

  private View cancelButtonView;

  private View addMeasureButtonView;

  private View addCategoryButtonView;

  /**
   * Each lookup throws, with the quoted description in its message, if the id is absent from
   * source or the view has another type, so a layout lacking any of these ids cannot be bound.
   */
  public ListFragment_ViewBinding(final ListFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view_layout, "field 'emptyView'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.addRoot = Utils.findRequiredViewAsType(source, R.id.add_root, "field 'addRoot'", LinearLayout.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name_edit, "field 'name'", AutoCompleteTextView.class);
    target.quantity = Utils.findRequiredViewAsType(source, R.id.qty_edit, "field 'quantity'", EditText.class);
    View view;
    // The comment edit text is both a field and an action source, so it is found once, cast for
    // the field, and kept for later listener removal.
    view = Utils.findRequiredView(source, R.id.comment_edit, "field 'comment' and method 'onEditorAction'");
    target.comment = Utils.castView(view, R.id.comment_edit, "field 'comment'", EditText.class);
    commentView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // The action id and key event are ignored, so any editor action, including Enter, goes to
        // the fragment, and its boolean tells the widget whether the action was consumed.
        return target.onEditorAction();
      }
    });
    target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'onFabClicked'");
    target.fab = Utils.castView(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
    fabView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so rapid repeat taps
    // are not all forwarded to onFabClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabClicked();
      }
    });
    target.categoriesSpinner = Utils.findRequiredViewAsType(source, R.id.spinner2, "field 'categoriesSpinner'", Spinner.class);
    target.measuresSpinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'measuresSpinner'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.add_btn, "field 'addButton' and method 'onAddClicked'");
    target.addButton = Utils.castView(view, R.id.add_btn, "field 'addButton'", Button.class);
    addButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddClicked();
      }
    });
    target.mainProgress = Utils.findRequiredViewAsType(source, R.id.main_progress, "field 'mainProgress'", ProgressBar.class);
    target.addViewProgress = Utils.findRequiredViewAsType(source, R.id.add_view_progress, "field 'addViewProgress'", ProgressBar.class);
    target.addView = Utils.findRequiredViewAsType(source, R.id.add_view, "field 'addView'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.title, "field 'title' and method 'onTitleClicked'");
    target.title = Utils.castView(view, R.id.title, "field 'title'", TextView.class);
    titleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTitleClicked();
      }
    });
    // The cancel, add-measure and add-category buttons bind only a click handler; the fragment
    // keeps no field for them, so this object holds the only reference.
    view = Utils.findRequiredView(source, R.id.cancel_btn, "method 'onCancelClicked'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_measure_btn, "method 'onAddMeasureClicked'");
    addMeasureButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddMeasureClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_category_btn, "method 'onAddCategoryClicked'");
    addCategoryButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddCategoryClicked();
      }
    });

    // The colors come from the resources of the source view's context rather than from the view
    // tree, and they are the only non-view value bound.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.colors = res.getIntArray(R.array.spectrum_colors);
  }

  /**
   * Clears the target reference first so a repeated call fails, then nulls the fragment's view
   * fields and detaches each listener, so the fragment no longer refers to the old views and the
   * views no longer hold listeners that call into the fragment.
   */
  @Override
  public void unbind() {
    ListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.emptyView = null;
    target.recyclerView = null;
    target.addRoot = null;
    target.name = null;
    target.quantity = null;
    target.comment = null;
    target.rootView = null;
    target.fab = null;
    target.categoriesSpinner = null;
    target.measuresSpinner = null;
    target.addButton = null;
    target.mainProgress = null;
    target.addViewProgress = null;
    target.addView = null;
    // The colors array is not reset here; it stays on the fragment after unbinding.
    target.title = null;

    ((TextView) commentView).setOnEditorActionListener(null);
    commentView = null;
    fabView.setOnClickListener(null);
    fabView = null;
    addButtonView.setOnClickListener(null);
    addButtonView = null;
    titleView.setOnClickListener(null);
    titleView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    addMeasureButtonView.setOnClickListener(null);
    addMeasureButtonView = null;
    addCategoryButtonView.setOnClickListener(null);
    addCategoryButtonView = null;
  }
}
