/*
 * Connects the fragment's annotated view fields to the views in its layout and routes the input's
 * editor action and the add button's clicks to the fragment's handlers. The constructor looks up
 * each required view by id and casts it to its field's type. unbind nulls those fields and
 * detaches both listeners, and it can succeed only once.
 */
package top.shoppinglist.shared.fragments;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import top.shoppinglist.shared.R;

public class CategoriesFragment_ViewBinding implements Unbinder {
  private CategoriesFragment target;

  /**
   * The input and the button are kept so unbind can detach the listeners set on them.
   */
  private View categoryInputView;

  private View addCategoryButtonView;

  public CategoriesFragment_ViewBinding(final CategoriesFragment target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view_text, "field 'emptyView'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.category_input, "field 'categoryName' and method 'onEditorAction'");
    target.categoryName = Utils.castView(view, R.id.category_input, "field 'categoryName'", EditText.class);
    categoryInputView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns the fragment's result, which is always true, so the editor action is consumed.
        return target.onEditorAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_category_btn, "field 'addButton' and method 'onAddCategoryClicked'");
    target.addButton = Utils.castView(view, R.id.add_category_btn, "field 'addButton'", Button.class);
    addCategoryButtonView = view;
    // DebouncingOnClickListener drops clicks that come in quick succession, so one fast double tap
    // does not push the same category twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddCategoryClicked();
      }
    });
    target.mainProgress = Utils.findRequiredViewAsType(source, R.id.main_progress, "field 'mainProgress'", ProgressBar.class);
    target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_nav, "field 'bottomNavigationView'", BottomNavigationView.class);
  }

  @Override
  public void unbind() {
    CategoriesFragment target = this.target;
    // A second call throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.emptyView = null;
    target.recyclerView = null;
    target.categoryName = null;
    target.addButton = null;
    target.mainProgress = null;
    target.bottomNavigationView = null;

    ((TextView) categoryInputView).setOnEditorActionListener(null);
    categoryInputView = null;
    // Detaching the listener stops the view from calling back into a fragment whose views are
    // gone.
    addCategoryButtonView.setOnClickListener(null);
    addCategoryButtonView = null;
  }
}
