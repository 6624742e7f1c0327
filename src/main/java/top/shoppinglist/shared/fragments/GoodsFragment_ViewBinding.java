/*
 * Connects GoodsFragment's annotated fields and handlers to the views in its inflated layout. The
 * constructor looks up each view by id, casts it to the field's type and stores it on the
 * fragment. It attaches listeners that forward clicks and the name field's editor action to the
 * fragment's handler methods. unbind undoes all of this. It may run only once and must come after
 * construction.
 */
package top.shoppinglist.shared.fragments;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import top.shoppinglist.shared.R;

public class GoodsFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which is how a second unbind call is detected.
     */
    private GoodsFragment target;

    /**
     * The view fields from here on are kept only so unbind can detach the listeners set on them.
     */
    private View fabView;

    private View nameView;

    private View addCategoryButtonView;

    private View addButtonView;

    private View cancelButtonView;

    public GoodsFragment_ViewBinding(final GoodsFragment target, View source) {
        this.target = target;

        View view;
        // A required lookup throws if the layout lacks the id or the view has another type, naming
        // the field in the message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view_text, "field 'emptyView'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.addRoot = Utils.findRequiredViewAsType(source, R.id.add_root, "field 'addRoot'", LinearLayout.class);
        // The name field is both stored on the fragment and given an editor-action listener, so it
        // is looked up once and cast separately.
        view = Utils.findRequiredView(source, R.id.name_edit, "field 'name' and method 'onEditorAction'");
        target.name = Utils.castView(view, R.id.name_edit, "field 'name'", AutoCompleteTextView.class);
        nameView = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The editor-action id and key event are ignored; the fragment's handler decides
                // alone whether to add.
                return target.onEditorAction();
            }
        });
        target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'onFabClicked'");
        target.fab = Utils.castView(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
        fabView = view;
        // The debouncing listener drops repeat clicks that come in quick succession, so one fast
        // double tap runs the handler only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onFabClicked();
            }
        });
        target.categoriesSpinner = Utils.findRequiredViewAsType(source, R.id.spinner2, "field 'categoriesSpinner'", Spinner.class);
        view = Utils.findRequiredView(source, R.id.add_btn, "field 'addButton' and method 'onAddClicked'");
        target.addButton = Utils.castView(view, R.id.add_btn, "field 'addButton'", Button.class);
        addButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onAddClicked();
            }
        });
        target.mainProgress = Utils.findRequiredViewAsType(source, R.id.main_progress, "field 'mainProgress'", ProgressBar.class);
        target.addViewProgress = Utils.findRequiredViewAsType(source, R.id.add_view_progress, "field 'addViewProgress'", ProgressBar.class);
        target.addView = Utils.findRequiredViewAsType(source, R.id.add_view, "field 'addView'", LinearLayout.class);
        target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_nav, "field 'bottomNavigationView'", BottomNavigationView.class);
        // The cancel and add-category buttons have no field on the fragment; they are looked up
        // only to attach click handlers.
        view = Utils.findRequiredView(source, R.id.cancel_btn, "method 'onCancelClicked'");
        cancelButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onCancelClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.add_category_btn, "method 'onAddCategoryClicked'");
        addCategoryButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onAddCategoryClicked();
            }
        });
    }

    @Override
    public void unbind() {
        GoodsFragment target = this.target;
        // target is cleared before the fields are nulled, so a repeated call fails at once instead
        // of running with nothing to clear.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.emptyView = null;
        target.recyclerView = null;
        target.addRoot = null;
        target.name = null;
        target.rootView = null;
        target.fab = null;
        target.categoriesSpinner = null;
        target.addButton = null;
        target.mainProgress = null;
        target.addViewProgress = null;
        target.addView = null;
        target.bottomNavigationView = null;

        ((TextView) nameView).setOnEditorActionListener(null);
        nameView = null;
        fabView.setOnClickListener(null);
        fabView = null;
        addButtonView.setOnClickListener(null);
        addButtonView = null;
        cancelButtonView.setOnClickListener(null);
        cancelButtonView = null;
        addCategoryButtonView.setOnClickListener(null);
        addCategoryButtonView = null;
    }
}
