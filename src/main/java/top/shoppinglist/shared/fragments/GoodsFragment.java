/*
 * Shows the user's saved goods from a Firebase list, lets the user add, edit and delete them, and
 * offers their names as suggestions when typing. Each snapshot from subscribeToGoods rebuilds the
 * name and category lists, the category spinner, the grouped list adapter and the suggestion
 * source at once. The add form is revealed from the floating button and locks the list while open.
 * Swiping a row left deletes it and swiping right edits it. The sort choice is kept in shared
 * preferences, and a change to it re-subscribes with the new ordering while the fragment is
 * resumed.
 */
package top.shoppinglist.shared.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.TransitionManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.Unbinder;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.SwipeActionCallback;
import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.adapters.GoodsStickyAdapter;
import top.shoppinglist.shared.adapters.PinnedStringSpinnerAdapter;
import top.shoppinglist.shared.adapters.SuggestionAdapter;
import top.shoppinglist.shared.model.Product;

public class GoodsFragment extends BaseListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference key for the sort choice, read by getSortOrder and watched in
     * onSharedPreferenceChanged.
     */
    private static final String KEY_SORT_ORDER = "goods_sort_order";

    /**
     * One adapter serves both the add form's spinner and every edit dialog's spinner, so refilling
     * it in updateCategories changes both.
     */
    private final PinnedStringSpinnerAdapter categoryAdapter = new PinnedStringSpinnerAdapter();

    private final SuggestionAdapter suggestionAdapter = new SuggestionAdapter();

    /**
     * Every name in the latest snapshot, including the empty names of category-only entries;
     * saveGoods uses it to choose between updating a row and pushing a new one.
     */
    private final List<String> names = new ArrayList<>();

    /**
     * Distinct categories of the latest snapshot, sorted; also used to reject a duplicate new
     * category.
     */
    private final List<String> categories = new ArrayList<>();

    private GoodsStickyAdapter goodsAdapter;
    /**
     * Null whenever no snapshot listener is registered, so onPause and subscribeToGoods know
     * whether there is one to remove.
     */
    private ValueEventListener goodsListener;

    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Lives only as long as this fragment instance; "don't ask" is not written to preferences.
     */
    private boolean askBeforeDelete = true;

    private SharedPreferences preferences;

    private com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration stickyDecoration;

    /**
     * Category to reselect after the spinner is refilled, set by the last add or by a newly
     * created category.
     */
    private String selectedCategory;
    /**
     * 0 orders and groups by category, 1 by name; any other value falls back to category in
     * subscribeToGoods.
     */
    private int sortOrder;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.empty_view_text)
    TextView emptyView;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.add_root)
    LinearLayout addRoot;

    @BindView(R.id.name_edit)
    AutoCompleteTextView name;

    @BindView(R.id.root_view)
    RelativeLayout rootView;

    @BindView(R.id.fab)
    FloatingActionButton fab;

    @BindView(R.id.spinner2)
    Spinner categoriesSpinner;

    @BindView(R.id.add_btn)
    Button addButton;

    @BindView(R.id.main_progress)
    ProgressBar mainProgress;

    @BindView(R.id.add_view_progress)
    ProgressBar addViewProgress;

    @BindView(R.id.add_view)
    LinearLayout addView;

    @BindView(R.id.bottom_nav)
    BottomNavigationView bottomNavigationView;

    /**
     * Used for the add form and again for each edit dialog with that dialog's own views, sharing
     * the same two adapters.
     */
    private void setupAutoComplete(final AutoCompleteTextView nameView, final Spinner categorySpinner) {
        nameView.setAdapter(suggestionAdapter);
        categorySpinner.setAdapter(categoryAdapter);

        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the add form's own field switches its button, not the edit dialog's.
                if (nameView == name) {
                    if (s.length() == 0) {
                        setAddButtonEnabled(false);
                    } else {
                        setAddButtonEnabled(true);
                    }
                }

                // Once the typed text is long enough to start filtering, the category resets to
                // position 0, the pinned no-category entry, until a suggestion is picked.
                if (nameView.enoughToFilter()) {
                    if (categorySpinner.getSelectedItemPosition() != 0) {
                        categorySpinner.setSelection(0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the filtered suggestions, not to the full list, so the
                // product is taken from the filtered items.
                Product product = suggestionAdapter.getFilteredItem(position);
                int categoryPosition = categoryAdapter.indexOfItem(product.category);
                // A category that is absent from the spinner (-1) leaves the current selection
                // unchanged.
                if (categoryPosition != -1) {
                    categorySpinner.setSelection(categoryPosition);
                }
            }
        });
    }

    /**
     * An existing name is updated in place rather than duplicated: the first row with that name is
     * rewritten only if its category differs. For example, re-adding "Milk" under "Dairy" when it
     * is stored under "Drinks" overwrites that row, and re-adding it under "Drinks" writes
     * nothing.
     */
    private void saveGoods(String name, String category) {
        if (names.contains(name)) {
            for (Product product : goodsAdapter.getGoods()) {
                if (product.name.equals(name)) {
                    if (!product.category.equals(category)) {
                        product.reference.setValue(new Product(name, category));
                    }
                    break;
                }
            }
        } else {
            // New names get a fresh child key from push.
            userGoodsRef.push().setValue(new Product(name, category));
        }
    }

    /**
     * Refilling the adapter can move the selection, so the remembered category is looked up again
     * and selected when it is still present.
     */
    private void updateCategories(List<String> categories) {
        categoryAdapter.setItemsPinningFirst(categories, getString(R.string.no_category));
        if (selectedCategory != null) {
            int position = categoryAdapter.indexOfItem(selectedCategory);
            if (position != -1) {
                categoriesSpinner.setSelection(position);
            }
        }
    }

    private void setAddButtonEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
    }

    /**
     * addRule with BELOW replaces the previous anchor, so the list moves between the toolbar and
     * the revealed add form; the delayed transition animates the move.
     */
    private void placeListBelow(int anchorId) {
        TransitionManager.beginDelayedTransition(rootView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, anchorId);
        recyclerView.setLayoutParams(params);
    }

    private void confirmDelete(final int position) {
        // The database reference is taken before the dialog opens, so the dialog's buttons act on
        // the swiped row even if the list changes while it is shown.
        final DatabaseReference itemRef = goodsAdapter.getGoodsAt(position).reference;

        if (!askBeforeDelete) {
            // The row disappears once the snapshot listener delivers the removal, not directly
            // from the adapter.
            itemRef.removeValue();
        } else {

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete)
                    .setMessage(R.string.are_you_shure)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only redraws the row, and the database entry is kept.
                            goodsAdapter.refreshItem(position);
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.dont_ask, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            itemRef.removeValue();
                            // From now on, deletes in this fragment skip the dialog.
                            askBeforeDelete = false;
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            itemRef.removeValue();
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Opened by a right swipe; every button ends with refreshItem so the swiped row slides back
     * into place.
     */
    private void showEditDialog(final int position) {
        Product product = goodsAdapter.getGoodsAt(position);
        String name = product.name;
        String category = product.category;
        final DatabaseReference reference = product.reference;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        View form = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_goods, null, false);

        final AutoCompleteTextView nameEdit = ButterKnife.findById(form, R.id.name_edit);
        final Spinner categorySpinner = ButterKnife.findById(form, R.id.spinner2);

        nameEdit.setText(name);
        // Wiring the dialog's own views here gives them the same suggestions and category reset as
        // the add form.
        setupAutoComplete(nameEdit, categorySpinner);

        // Preselects the product's current category; if it is not found, the spinner keeps its
        // default position.
        int categoryPosition = categoryAdapter.indexOfItem(category);
        if (categoryPosition != -1) {
            categorySpinner.setSelection(categoryPosition);
        }

        alertDialogBuilder
                .setTitle(R.string.edit)
                .setView(form)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goodsAdapter.refreshItem(position);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = AppUtils.capitalize(nameEdit.getText().toString());
                        // A name that is empty after capitalize writes nothing, yet the row is
                        // still redrawn below.
                        if (!name.isEmpty()) {
                            // setValue replaces the whole stored product with the new name and
                            // category under the same key.
                            String category = (String) categoryAdapter.getItem(categorySpinner.getSelectedItemPosition());
                            reference.setValue(new Product(name, category));
                        }
                        goodsAdapter.refreshItem(position);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showList() {
        // Swaps the add form's loading indicator for the form once the first snapshot has arrived.
        addViewProgress.setVisibility(View.GONE);
        addView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs from dataObserver on each full adapter change and shows the empty text in place of the
     * list when there are no rows.
     */
    private void updateEmptyState() {
        if (goodsAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupBottomNavigation() {
        // Marks this screen's entry as current; selecting it again returns false and opens
        // nothing.
        bottomNavigationView.getMenu().findItem(R.id.user_dict).setChecked(true);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                boolean result = false;
                switch (item.getItemId()) {
                    case R.id.categories:
                        ((MainActivity) getActivity()).showFragment(new CategoriesFragment());
                        result = true;
                        break;
                    case R.id.measures:
                        ((MainActivity) getActivity()).showFragment(new MeasuresFragment());
                        result = true;
                        break;
                }
                return result;
            }
        });
    }

    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).getDrawerLayout().openDrawer(GravityCompat.START);
            }
        });

        toolbar.inflateMenu(R.menu.goods_main_toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                switch (item.getItemId()) {
                    case R.id.sort:
                        // The current sortOrder is passed as the checked entry. saveSortOrder only
                        // writes the preference, and the reload happens in
                        // onSharedPreferenceChanged.
                        showChoiceDialog(R.string.sort, R.array.goods_sort_types, sortOrder, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveSortOrder(which);
                                dialog.dismiss();
                            }
                        });
                        result = true;
                        break;
                }
                return result;
            }
        });
    }

    private void showAddForm() {
        // Adding the blocking touch listener first stops swipes and taps on rows while the form is
        // open.
        recyclerView.addOnItemTouchListener(touchListener);
        com.konifar.fab_transformation.FabTransformation
                .with(fab)
                .setListener(new com.konifar.fab_transformation.FabTransformation.OnTransformListener() {
                    @Override
                    public void onEndTransform() {
                        showKeyboard(name);
                    }

                    @Override
                    public void onStartTransform() {
                        // The list moves below the form as the animation starts, and the bottom
                        // navigation is hidden for the whole time the form is open.
                        placeListBelow(R.id.add_root_reveal);
                        bottomNavigationView.setVisibility(View.GONE);
                    }
                })
                .transformTo(addRoot);
    }

    private void hideAddForm() {
        // The touch block is removed first, and the bottom navigation returns only after the
        // animation has ended.
        recyclerView.removeOnItemTouchListener(touchListener);
        com.konifar.fab_transformation.FabTransformation
                .with(fab)
                .setListener(new com.konifar.fab_transformation.FabTransformation.OnTransformListener() {
                    @Override
                    public void onEndTransform() {
                        hideKeyboard(name);
                        bottomNavigationView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onStartTransform() {
                        placeListBelow(R.id.toolbar);
                    }
                })
                .transformFrom(addRoot);
    }

    // Swallows every touch so the list can't be used while the add form is open
    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    };

    /**
     * Reads sortOrder, so it must be called again after sortOrder changes, as
     * onSharedPreferenceChanged does.
     */
    private void subscribeToGoods() {
        String sortOption;
        switch (sortOrder) {
            case 0:
                sortOption = "category";
                break;
            case 1:
                sortOption = "name";
                break;
            default:
                sortOption = "category";
                break;
        }

        // Removes the previous listener before the new one is added, so an old ordering does not
        // keep delivering snapshots.
        if (goodsListener != null) {
            userGoodsRef.removeEventListener(goodsListener);
        }

        goodsListener = userGoodsRef.orderByChild(sortOption).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means the user's node has no children at all, not even
                // category-only entries.
                if (dataSnapshot.getValue() == null) {
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        loadGoods();
                    } else {
                        showToast(R.string.no_connection);
                    }
                } else {
                    // The lists are rebuilt from scratch on every snapshot, and children arrive in
                    // the server order chosen by orderByChild.
                    List<Product> goods = new ArrayList<>();
                    names.clear();
                    categories.clear();

                    for (DataSnapshot shot : dataSnapshot.getChildren()) {
                        Product product = shot.getValue(Product.class);
                        product.reference = shot.getRef();
                        // Entries with an empty name hold only a category: they are left out of
                        // the visible goods but still add their name and category to the lists
                        // below.
                        if (!product.name.isEmpty()) {
                            goods.add(product);
                        }
                        names.add(product.name);
                        if (!categories.contains(product.category)) {
                            categories.add(product.category);
                        }
                    }
                    // String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
                    Collections.sort(categories, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return o1.compareTo(o2);
                        }
                    });
                    updateCategories(categories);
                    showList();
                    // The group mode is set before setGoods so that the new rows are grouped under
                    // the matching headers.
                    goodsAdapter.setGroupMode(sortOrder);
                    goodsAdapter.setGoods(goods);
                    suggestionAdapter.setAllItems(goods);
                    mainProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mainProgress.setVisibility(View.GONE);
                showToast(R.string.permission_denied);
            }
        });
    }

    @Override
    void saveSortOrder(int sortOrder) {
        // apply writes asynchronously and fires onSharedPreferenceChanged for registered
        // listeners.
        getPrefs().edit().putInt(KEY_SORT_ORDER, sortOrder).apply();
    }

    @Override
    int getSortOrder() {
        // Defaults to 0, grouping by category, when nothing has been saved.
        return getPrefs().getInt(KEY_SORT_ORDER, 0);
    }

    @OnClick(R.id.add_category_btn)
    public void onAddCategoryClicked() {
        showInputDialog(R.string.add_category, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = getInputText();
                if (input != null) {
                    input = AppUtils.capitalize(input);
                    // The duplicate check runs after capitalizing, and it compares with case,
                    // against the categories of the last snapshot.
                    if (!categories.contains(input) && !input.isEmpty()) {
                        // Remembered so the new category is selected once the snapshot containing
                        // it refills the spinner.
                        selectedCategory = input;
                        // An entry with an empty name stores the category on its own
                        userGoodsRef.push().setValue(new Product("", input));
                    }
                }
                dialog.dismiss();
            }
        });
    }

    @OnClick(R.id.add_btn)
    public void onAddClicked() {
        String name = AppUtils.capitalize(this.name.getText().toString());
        if (name.isEmpty()) return; // a blank name would store a category-only entry
        // Remembered so the same category stays selected after the coming snapshot refills the
        // spinner.
        selectedCategory = (String) categoryAdapter.getItem(categoriesSpinner.getSelectedItemPosition());
        saveGoods(name, selectedCategory);
        // Clearing the field fires onTextChanged with an empty text, which disables the add
        // button.
        this.name.getText().clear();
        this.name.requestFocus();
        showToastMessage(name);
    }

    @OnClick(R.id.cancel_btn)
    public void onCancelClicked() {
        hideAddForm();
    }

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goods, container, false);
        unbinder = ButterKnife.bind(this, view);

        // sortOrder is read before the adapter is built, because the adapter takes it as its
        // initial grouping.
        setupBottomNavigation();
        setupAutoComplete(name, categoriesSpinner);
        sortOrder = getSortOrder();
        preferences = getPrefs();
        setupToolbar();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        goodsAdapter = new GoodsStickyAdapter(sortOrder);
        // The observer uses stickyDecoration, which is assigned later in this method. That is fine
        // because the observer is only registered in onResume, which runs after onCreateView.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Header positions are cached by the decoration and must be recomputed whenever
                // the data set changes.
                stickyDecoration.invalidateHeaders();
                updateEmptyState();
            }
        };
        recyclerView.setAdapter(goodsAdapter);

        // Only swipes in both directions are enabled, with no drag directions, and onMove refuses
        // any reorder.
        SwipeActionCallback swipeActionCallback = new SwipeActionCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, getActivity(), R.drawable.ic_mode_edit_24dp, R.drawable.ic_cancel_24dp) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                switch (direction) {
                    case ItemTouchHelper.LEFT:
                        // getAdapterPosition is read when the swipe completes and is passed to the
                        // dialog callbacks, which refresh that same position.
                        confirmDelete(viewHolder.getAdapterPosition());
                        break;
                    case ItemTouchHelper.RIGHT:
                        showEditDialog(viewHolder.getAdapterPosition());
                        break;
                }
            }
        };
        new ItemTouchHelper(swipeActionCallback).attachToRecyclerView(recyclerView);

        stickyDecoration = new com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(goodsAdapter);
        recyclerView.addItemDecoration(stickyDecoration);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every bound view field, so no view may be touched after this.
        unbinder.unbind();
    }

    /**
     * Returning true consumes the keyboard action in both branches.
     */
    @OnEditorAction(R.id.name_edit)
    public boolean onEditorAction() {
        // Only a truly empty field is rejected here; whitespace-only text goes on to onAddClicked
        // and capitalize.
        if (name.getText().toString().isEmpty()) {
            showToast(R.string.enter_name);
            name.requestFocus();
        } else {
            onAddClicked();
        }
        return true;
    }

    @OnClick(R.id.fab)
    public void onFabClicked() {
        showAddForm();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener on pause stops snapshots from reaching views that are no longer
        // shown. Setting the field to null keeps the next subscribeToGoods from removing it a
        // second time.
        if (goodsListener != null) {
            userGoodsRef.removeEventListener(goodsListener);
        }
        goodsListener = null;
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        goodsAdapter.unregisterAdapterDataObserver(dataObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeToGoods();
        preferences.registerOnSharedPreferenceChangeListener(this);
        goodsAdapter.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the sort key matters; any other preference change is ignored.
        switch (key) {
            case KEY_SORT_ORDER:
                sortOrder = getSortOrder();
                subscribeToGoods();
                break;
        }
    }
}
