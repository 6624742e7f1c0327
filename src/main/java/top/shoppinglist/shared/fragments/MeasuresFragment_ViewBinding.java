/*
 * Connects a MeasuresFragment to its layout: the constructor finds each required view by id,
 * assigns the fragment's fields, and forwards editor actions on the measure input and clicks on
 * the add button to the fragment's handlers. The two views with listeners are also kept here so
 * unbind can detach them; unbind nulls every bound field and may run only once.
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

public class MeasuresFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind; a null value makes a second unbind throw.
   */
  private MeasuresFragment target;

  private View measureInputView;

  private View addMeasureButtonView;

  public MeasuresFragment_ViewBinding(final MeasuresFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view_text, "field 'emptyView'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.measure_input, "field 'measureName' and method 'onEditorAction'");
    target.measureName = Utils.castView(view, R.id.measure_input, "field 'measureName'", EditText.class);
    measureInputView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Any editor action, whatever its id or key event, reaches onEditorAction, whose result
        // tells the widget whether the action was consumed.
        return target.onEditorAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_measure_btn, "field 'addButton' and method 'onAddMeasureClicked'");
    target.addButton = Utils.castView(view, R.id.add_measure_btn, "field 'addButton'", Button.class);
    addMeasureButtonView = view;
    // Clicks arriving in quick succession are dropped by the debouncing listener, so rapid repeat
    // taps do not all call onAddMeasureClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddMeasureClicked();
      }
    });
    target.mainProgress = Utils.findRequiredViewAsType(source, R.id.main_progress, "field 'mainProgress'", ProgressBar.class);
    target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_nav, "field 'bottomNavigationView'", BottomNavigationView.class);
  }

  @Override
  public void unbind() {
    MeasuresFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.emptyView = null;
    target.recyclerView = null;
    target.measureName = null;
    target.addButton = null;
    target.mainProgress = null;
    target.bottomNavigationView = null;

    ((TextView) measureInputView).setOnEditorActionListener(null);
    measureInputView = null;
    addMeasureButtonView.setOnClickListener(null);
    addMeasureButtonView = null;
  }
}
