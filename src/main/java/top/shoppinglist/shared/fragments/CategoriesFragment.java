/*
 * Shows a user's product categories read from a Firebase database reference and lets the user add,
 * rename and delete them. No category is stored on its own: each one is just the category field of
 * stored products. onResume subscribes a value listener that rebuilds the product and category
 * lists on every change and hands the names to the adapter. The adapter's observer then toggles
 * the empty view, and onPause removes both the listener and the observer. Swiping a row left or
 * right opens a delete or edit dialog. The dialog writes one batched updateChildren call keyed by
 * product key, and the listener then refreshes the list.
 */
package top.shoppinglist.shared.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.Unbinder;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.SwipeActionCallback;
import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.adapters.CategoryListAdapter;
import top.shoppinglist.shared.model.Product;

public class CategoriesFragment extends BaseListFragment {

    /**
     * Distinct category names from the last snapshot, sorted each time; onAddCategoryClicked also
     * checks it to reject a category that already exists.
     */
    private final List<String> categoryNames = new ArrayList<>();
    /**
     * Every product from the last snapshot, each carrying its database reference; rename and
     * delete scan it to find the keys they write.
     */
    private final List<Product> products = new ArrayList<>();
    private CategoryListAdapter categoryAdapter;
    /**
     * Kept so onPause can remove the listener; it is null between onPause and the next onResume.
     */
    private ValueEventListener categoriesListener;
    /**
     * Registered in onResume and unregistered in onPause, so the empty view follows adapter
     * changes only while the fragment is resumed.
     */
    private RecyclerView.AdapterDataObserver adapterObserver;
    private Unbinder unbinder;

    @BindView(R.id.category_input) EditText categoryName;
    @BindView(R.id.add_category_btn) Button addButton;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.main_progress) ProgressBar mainProgress;
    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    @BindView(R.id.empty_view_text) TextView emptyView;
    @BindView(R.id.bottom_nav) BottomNavigationView bottomNavigationView;

    // Rewrites every product of the old category with the new category name.
    private void renameCategory(String oldName, String newName) {
        // Each entry is keyed by a product key under userGoodsRef and holds only name and
        // category, so the written child has just those two fields. Example: products with keys k1
        // (Milk, Dairy) and k2 (Apple, Fruit), renaming Dairy to Food, give {k1: {name: Milk,
        // category: Food}}.
        final Map<String, Object> result = new HashMap<>();
        for (Product product : products) {
            if (product.category.equals(oldName)) {
                Map<String, String> newRec = new HashMap<>();
                newRec.put("name", product.name);
                newRec.put("category", newName);
                result.put(product.reference.getKey(), newRec);
            }
        }
        userGoodsRef.updateChildren(result);
    }

    private void setAddButtonEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
    }

    private void showDeleteDialog(final int position) {
        // The name is read before the dialog opens, so confirming deletes the category that was
        // swiped even if the list refreshes while the dialog is up.
        final String name = categoryAdapter.getCategory(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        StringBuilder message = new StringBuilder(getString(R.string.are_you_shure_delete_category));
        message.append(" '").append(name).append("'")
                .append("\n\n").append(getString(R.string.are_you_shure));
        builder.setTitle(R.string.delete)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The swipe moved the row off screen; notifying this position redraws it
                        // in place when the user cancels.
                        categoryAdapter.notifyItemChanged(position);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCategory(name);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // Removes every product that belongs to the category.
    private void deleteCategory(String name) {
        final Map<String, Object> result = new HashMap<>();
        for (Product product : products) {

            if (product.category.equals(name)) {
                // A null value in updateChildren removes that child, so all products of the
                // category are deleted in a single call, e.g. {k1: null, k3: null}.
                result.put(product.reference.getKey(), null);
            }
        }
        userGoodsRef.updateChildren(result);
    }

    private void showEditDialog(final int position) {
        final String oldName = categoryAdapter.getCategory(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_text, null, false);
        final EditText input = ButterKnife.findById(view, R.id.input);
        // Prefilled with the current name, so confirming without edits is caught below as
        // unchanged.
        input.setText(oldName);
        builder.setTitle(R.string.edit)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        categoryAdapter.notifyItemChanged(position);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Capitalized the same way as new categories in onAddCategoryClicked
                        // before the comparison with the old name.
                        final String newName = AppUtils.capitalize(input.getText().toString());
                        // An empty or unchanged name writes nothing.
                        if (!newName.isEmpty() && !newName.equals(oldName)) {
                            renameCategory(oldName, newName);
                        }
                        // The row is redrawn in both branches to undo the swipe; a real rename
                        // reaches the list later through the value listener.
                        categoryAdapter.notifyItemChanged(position);
                        dialog.dismiss();
                    }
                }).show();
    }

    private void updateEmptyView() {
        // Called only from the adapter observer's onChanged, so it reflects the count after each
        // setCategories.
        if (categoryAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupBottomNavigation() {
        // Marks this screen's tab as the checked one in the bottom navigation.
        bottomNavigationView.getMenu().findItem(R.id.user_dict).setChecked(false);
        bottomNavigationView.getMenu().findItem(R.id.categories).setChecked(true);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                boolean result;
                // The two other screens replace this fragment through MainActivity and return
                // true; any other item, including this screen's own, returns false.
                switch (item.getItemId()) {
                    case R.id.user_dict:
                        ((MainActivity) getActivity()).showFragment(new GoodsFragment());
                        result = true;
                        break;

                    case R.id.measures:
                        ((MainActivity) getActivity()).showFragment(new MeasuresFragment());
                        result = true;
                        break;

                    default:
                        result = false;
                }
                return result;
            }
        });
    }

    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.START);
            }
        });
    }

    private void setupCategoryInput() {
        categoryName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The add button is enabled only while the input holds at least one character.
                if (s.length() == 0) {
                    setAddButtonEnabled(false);
                } else {
                    setAddButtonEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });
    }

    private void subscribeToCategories() {
        // The listener fires once with the current data and again on every later change, until
        // onPause removes it.
        categoriesListener = userGoodsRef.orderByChild("category").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // No data at all loads the default goods when online. Otherwise a toast appears,
                // the progress bar stays visible and the shown categories are emptied.
                if (snapshot.getValue() == null) {
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        loadGoods();
                    } else {
                        showToast(R.string.no_connection);
                        categoryNames.clear();
                        products.clear();
                        categoryAdapter.setCategories(categoryNames);
                    }
                } else {
                    // The lists are rebuilt from scratch on each snapshot, so deleted or renamed
                    // categories disappear.
                    categoryNames.clear();
                    products.clear();
                    for (DataSnapshot child : snapshot.getChildren()) {
                        Product product = child.getValue(Product.class);
                        // The reference is stored so rename and delete can take the product's key.
                        product.reference = child.getRef();
                        products.add(product);
                        // The contains check keeps names unique: products (Milk, Dairy), (Cheese,
                        // Dairy), (Apple, Fruit) give [Dairy, Fruit].
                        if (!categoryNames.contains(product.category)) {
                            categoryNames.add(product.category);
                        }
                    }
                    Collections.sort(categoryNames, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            // Plain String order, which is case-sensitive: every uppercase initial
                            // sorts before any lowercase one, so "Zucchini" comes before "apple".
                            return o1.compareTo(o2);
                        }
                    });
                    // The progress bar is hidden only once data arrives or the read is cancelled.
                    mainProgress.setVisibility(View.GONE);
                    // The empty view updates only through the adapter observer.
                    categoryAdapter.setCategories(categoryNames);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read the progress bar is hidden and a permission toast is shown;
                // the lists keep their last contents.
                mainProgress.setVisibility(View.GONE);
                showToast(R.string.permission_denied);
            }
        });
    }

    @OnClick(R.id.add_category_btn)
    public void onAddCategoryClicked() {
        // A name already in the loaded list, or an empty one, does nothing at all: no write, no
        // toast. Example: typing an existing "Dairy" is ignored silently.
        String categoryText = AppUtils.capitalize(categoryName.getText().toString());
        if (!categoryNames.contains(categoryText) && !categoryText.isEmpty()) {
            // a product with an empty name carries the new category
            userGoodsRef.push().setValue(new Product("", categoryText));
            // The input is cleared and refocused only after a successful push, so rejected text
            // stays for the user to edit.
            categoryName.getText().clear();
            categoryName.requestFocus();
            showToastMessage(categoryText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_categories, container, false);
        // Binding must come first because the setup calls below use the bound views.
        unbinder = ButterKnife.bind(this, contentView);
        setupBottomNavigation();
        setupCategoryInput();
        setupToolbar();
        // The adapter is created here, before onResume registers the observer and subscribes,
        // since both use it.
        categoryAdapter = new CategoryListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Only onChanged is overridden, so item-level notifications such as notifyItemChanged from
        // the dialogs do not update the empty view.
        adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }
        };
        recyclerView.setAdapter(categoryAdapter);
        final SwipeActionCallback swipeActionCallback =
                new SwipeActionCallback(
                        0,
                        ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                        getActivity(),
                        R.drawable.ic_mode_edit_24dp,
                        R.drawable.ic_cancel_24dp) {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // Left opens the delete dialog and right opens the edit dialog, both using
                        // the row's current adapter position.
                        switch (direction) {
                            case ItemTouchHelper.LEFT:
                                showDeleteDialog(viewHolder.getAdapterPosition());
                                break;
                            case ItemTouchHelper.RIGHT:
                                showEditDialog(viewHolder.getAdapterPosition());
                                break;
                            default:
                                // do nothing
                                break;
                        }

                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        // Rows cannot be reordered; the drag directions passed above are 0.
                        return false;
                    }
                };
        new ItemTouchHelper(swipeActionCallback).attachToRecyclerView(recyclerView);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields, which are null after this until the next onCreateView.
        unbinder.unbind();
    }

    @OnEditorAction(R.id.category_input)
    public boolean onEditorAction() {
        // Checks the raw text, before capitalization. Any non-empty text goes through the same
        // duplicate check as the add button.
        if (categoryName.getText().toString().isEmpty()) {
            showToast(R.string.enter_name);
            categoryName.requestFocus();
        } else {
            onAddCategoryClicked();
        }
        // Always returns true, so the editor action counts as handled in both branches.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (categoriesListener != null) {
            // Removing the listener stops snapshots from arriving while paused; onResume attaches
            // a fresh one.
            userGoodsRef.removeEventListener(categoriesListener);
        }
        categoriesListener = null;
        categoryAdapter.unregisterAdapterDataObserver(adapterObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeToCategories();
        // Registered after subscribing; the first snapshot is delivered later by the listener, so
        // the observer is in place when setCategories runs.
        categoryAdapter.registerAdapterDataObserver(adapterObserver);
    }
}
