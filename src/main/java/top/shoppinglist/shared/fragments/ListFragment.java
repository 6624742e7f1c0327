/*
 * Shows one shopping list from the Firebase Realtime Database as a sticky-header RecyclerView,
 * where the user can add, edit, tick, drag, swipe-delete and share items and rename or recolor the
 * list. onCreateView binds the views, reads the list id from the arguments and builds the adapter
 * and the swipe and drag handling. onResume attaches live listeners for the list record, its
 * items, the user's goods, the measures, the current user and the list's members, and onPause
 * detaches them and writes any pending changes. Listener callbacks fill shared fields such as item
 * names, categories, bought items, users and two load-state lists, which the add panel and the
 * dialogs read later. Sort order and hide-bought are kept in SharedPreferences, and a change to
 * either comes back through onSharedPreferenceChanged, which re-queries the items.
 */
package top.shoppinglist.shared.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.TransitionManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindArray;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.Unbinder;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.konifar.fab_transformation.FabTransformation;
import com.thebluealliance.spectrum.SpectrumPalette;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.SwipeActionCallback;
import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.adapters.ItemsStickyAdapter;
import top.shoppinglist.shared.adapters.PinnedStringSpinnerAdapter;
import top.shoppinglist.shared.adapters.StringSpinnerAdapter;
import top.shoppinglist.shared.adapters.SuggestionAdapter;
import top.shoppinglist.shared.holder.ShoppingItemHolder;
import top.shoppinglist.shared.model.Product;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.ShoppingList;
import top.shoppinglist.shared.model.User;

/**
 * Implements OnSharedPreferenceChangeListener so that sort and hide-bought toggles, which are
 * written to preferences, come back here and re-query the items; it is registered in onResume and
 * unregistered in onPause.
 */
public class ListFragment extends BaseListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Views are injected by ButterKnife.bind in onCreateView and released through unbinder in
     * onDestroyView; the database listeners that touch them are attached in onResume and detached
     * in onPause, inside that window.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.root_view)
    RelativeLayout rootView;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.empty_view_layout)
    LinearLayout emptyView;
    @BindView(R.id.fab)
    FloatingActionButton fab;
    @BindView(R.id.add_root)
    LinearLayout addRoot;
    /**
     * Name field of the add panel; setupAddInputs compares against this field to tell it apart
     * from the edit dialog's own name field.
     */
    @BindView(R.id.name_edit)
    AutoCompleteTextView name;
    @BindView(R.id.comment_edit)
    EditText comment;
    /**
     * The edit dialog layout reuses these spinner ids, and its local views of the same names
     * shadow these fields inside showEditItemDialog.
     */
    @BindView(R.id.spinner)
    Spinner measuresSpinner;
    @BindView(R.id.spinner2)
    Spinner categoriesSpinner;
    @BindView(R.id.add_btn)
    Button addButton;
    @BindView(R.id.qty_edit)
    EditText quantity;
    @BindView(R.id.add_view)
    LinearLayout addView;
    /**
     * Shown instead of addView until both entries of loadStates are true, see hideLoadingIfReady.
     */
    @BindView(R.id.add_view_progress)
    ProgressBar addViewProgress;
    /**
     * Hidden by the list listener once the list record arrives.
     */
    @BindView(R.id.main_progress)
    ProgressBar mainProgress;

    /**
     * Palette colors; onTitleClicked indexes this array with colorIndex, so a list's colorKey has
     * to be a valid index into it.
     */
    @BindArray(R.array.spectrum_colors)
    int[] colors;

    /**
     * Key of the shown list, read from the fragment arguments by initDatabaseRefs.
     */
    private String listId;
    /**
     * 0 groups by category, 1 by name and 2 is manual order, the only mode that allows dragging;
     * subscribeToItems treats any other value like 0.
     */
    private int sortOrder;
    private SharedPreferences preferences;
    private ItemsStickyAdapter itemsAdapter;
    private StickyRecyclerHeadersDecoration decoration;
    private RecyclerView.AdapterDataObserver dataObserver;
    /**
     * Cleared by the delete dialog's don't-ask button; as a plain field it is true again in every
     * new fragment instance.
     */
    private boolean confirmDelete = true;
    /**
     * Category to select once the goods listener rebuilds the spinner; it is set both when a
     * category is added and when an item is added.
     */
    private String selectedCategory;
    /**
     * Measure just written by onAddMeasureClicked; the measures listener selects it once and then
     * clears it.
     */
    private String pendingMeasure;
    /**
     * Last colorKey of the list, used to preselect the palette and to tell whether the user picked
     * a different color.
     */
    private int colorIndex;
    /**
     * The same three adapters feed both the add panel and the edit dialog, so both offer the same
     * measures, categories and name suggestions.
     */
    private final StringSpinnerAdapter measuresAdapter = new StringSpinnerAdapter();
    private final PinnedStringSpinnerAdapter categoriesAdapter = new PinnedStringSpinnerAdapter();
    private final SuggestionAdapter namesAdapter = new SuggestionAdapter();
    private DatabaseReference listRef;
    private DatabaseReference userRef;
    /**
     * Bought items from the latest items snapshot, including those hidden by hide-bought; the
     * delete-bought menu action removes exactly these.
     */
    private ArrayList<ShoppingItem> boughtItems;
    /**
     * Product names from the user's goods, rebuilt by the goods listener; saveSuggestion uses it
     * to choose between updating a product and pushing a new one.
     */
    private final List<String> itemNames = new ArrayList<>();
    /**
     * Distinct categories from the user's goods, sorted; onAddCategoryClicked rejects names
     * already in here.
     */
    private final List<String> categoryNames = new ArrayList<>();
    /**
     * Readiness of the goods data at index 0 and of the measures at index 1; the add inputs appear
     * only when neither entry is false.
     */
    private final List<Boolean> loadStates = new ArrayList<>(Arrays.asList(false, false));
    private Unbinder unbinder;
    /**
     * Set by a successful drag in manual mode; applyManualOrder writes the new positions only
     * while it is true and then resets it.
     */
    private boolean manualOrderChanged = false;
    /**
     * Handles kept so that onPause can detach each listener; all of them are null while the
     * fragment is paused.
     */
    private ValueEventListener listListener;
    private ValueEventListener categoriesListener;
    private ValueEventListener measuresListener;
    private ValueEventListener itemsListener;
    private ValueEventListener currentUserListener;
    private ValueEventListener listUsersListener;
    /**
     * Database record of the signed-in user, null until the user listener has delivered it;
     * several notification texts are built only when it is non-null.
     */
    private User currentUserRecord;
    /**
     * Users from the current user's contacts, filled one at a time by single-value reads.
     */
    private final List<User> contactUsers = new ArrayList<>();
    /**
     * Members of this list; the signed-in user is inserted at index 0, which showUsersDialog uses
     * to disable that row.
     */
    private final List<User> listUsers = new ArrayList<>();
    /**
     * Index 0 tracks member loading and index 1 contact loading; showUsersDialog adds its
     * checkboxes only when both are true.
     */
    private final List<Boolean> usersLoadStates = new ArrayList<>(Arrays.asList(false, false));
    /**
     * Handler() with no arguments runs its messages on the looper of the thread that creates the
     * fragment; it carries only the delayed flush of ticked items.
     */
    private final Handler handler = new Handler();
    /**
     * Items toggled but not yet written; as a Set it holds an item tapped twice in one window
     * once, as judged by ShoppingItem's equals and hashCode.
     */
    private final Set<ShoppingItem> pendingItems = new HashSet<>();
    /**
     * Added while the add panel is open: intercepting every event and then ignoring it stops both
     * scrolling and taps on the list.
     */
    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            // Returning true routes the whole gesture to onTouchEvent below, which does nothing
            // with it.
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };
    /**
     * Runs for every user checkbox in the users dialog, whose tag carries the user key. Checking
     * writes true to both the list's users map and that user's userLists entry in one
     * updateChildren call; unchecking writes null to both, which deletes them, so the two indexes
     * change together.
     */
    private final CompoundButton.OnCheckedChangeListener userCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton button, boolean isChecked) {
            final String userId = (String) button.getTag();
            final String action;
            final String bigText;
            Map<String, Object> updateMap = new HashMap<>();
            if (isChecked) {
                updateMap.put("lists/" + listId + "/users/" + userId, true);
                updateMap.put("userLists/" + userId + "/" + listId, true);
                action = "add_user_to_list_action";
                // The text is built from the current user's name and the displayed title, so
                // currentUserRecord has to be loaded by the time a box is toggled.
                bigText = String.format(getString(R.string.new_list_big_text), currentUserRecord.name, title.getText().toString());
            } else {
                updateMap.put("lists/" + listId + "/users/" + userId, null);
                updateMap.put("userLists/" + userId + "/" + listId, null);
                action = "remove_user_from_list_action";
                bigText = String.format(getString(R.string.excluding_from_list_big_text), currentUserRecord.name, title.getText().toString());
            }

            // Once the write completes, the affected user's record is read once to pass to
            // notifyDevice, and then the widget for this list is refreshed.
            rootRef.updateChildren(updateMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // databaseReference is the location the update ran on, the root, so this
                    // addresses users/<userId>.
                    DatabaseReference memberRef = databaseReference.child("users").child(userId);
                    memberRef.keepSynced(true);
                    memberRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing user record means no device is notified.
                            if (dataSnapshot.getValue() != null) {
                                User selectedUser = dataSnapshot.getValue(User.class);
                                notifyDevice(selectedUser, bigText, action, listId);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    refreshWidgetIfCurrent(listId);
                }
            });
        }
    };

    /**
     * Wires a name field and a category spinner to the shared suggestion and category adapters. It
     * is called with the add panel's views from onCreateView and with the edit dialog's views, so
     * the parameters shadow the fields of the same names.
     */
    private void setupAddInputs(final AutoCompleteTextView name, final Spinner categoriesSpinner) {
        name.setAdapter(namesAdapter);
        categoriesSpinner.setAdapter(categoriesAdapter);
        name.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the add panel's own field switches its button, not the edit dialog's.
                if (name == ListFragment.this.name) {
                    if (s.length() == 0) {
                        setAddEnabled(false);
                    } else {
                        setAddEnabled(true);
                    }
                }
                // Typing enough characters to start filtering resets the category to position 0,
                // the entry the adapter pins first, so a category left over from an earlier item
                // is not reused; picking a suggestion then sets the category again.
                if (name.enoughToFilter() && categoriesSpinner.getSelectedItemPosition() != 0) {
                    categoriesSpinner.setSelection(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion copies its stored category into the spinner, but only when
                // that category is still one of the spinner's entries.
                Product product = namesAdapter.getFilteredItem(position);
                int index = categoriesAdapter.indexOfItem(product.category);
                if (index != -1) {
                    categoriesSpinner.setSelection(index);
                }
            }
        });
    }

    /**
     * Keeps one product per name in the user's goods. For a known name, the first product with
     * that name is overwritten only if its category differs: Milk stored under Dairy and added
     * under Drinks becomes Milk under Drinks. An unknown name is pushed as a new product, and the
     * goods listener then rebuilds the suggestion lists.
     */
    private void saveSuggestion(final String name, String category) {
        if (itemNames.contains(name)) {
            for (Product suggestion : namesAdapter.getAllItems()) {
                if (suggestion.name.equals(name)) {
                    if (!suggestion.category.equals(category)) {
                        suggestion.reference.setValue(new Product(name, category));
                    }
                    break;
                }
            }
        } else {
            Product suggestion = new Product(name, category);
            userGoodsRef.push().setValue(suggestion);
        }
    }

    /**
     * Rebuilds the category spinner with the no-category label pinned first, so position 0 always
     * stands for no category.
     */
    private void updateCategories(List<String> categories) {
        // Restore selected position for a newly added category
        categoriesAdapter.setItemsPinningFirst(categories, getString(R.string.no_category));
        if (selectedCategory != null) {
            int index = categoriesAdapter.indexOfItem(selectedCategory);
            if (index != -1) {
                categoriesSpinner.setSelection(index);
            }
        }
    }

    /**
     * Debounces bought toggles. Each call adds the item to pendingItems, drops the flush posted
     * earlier and posts a new one, so the timer restarts on every tap. With a delay of 700 ms,
     * taps at 0 ms and 300 ms give a single flush at 1000 ms that writes both items. The
     * notification, by contrast, is sent on every call.
     */
    private void scheduleItemUpdate(final ShoppingItem item, long delay) {
        pendingItems.add(item);
        // removeCallbacksAndMessages(null) clears everything queued on this handler, which is only
        // ever given the flush runnable.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ShoppingItem item : pendingItems) {
                    item.reference.setValue(item);
                }
                pendingItems.clear();
            }
        }, delay);
        // The message follows the item's new bought state, which the click handler has already
        // flipped.
        if (currentUserRecord != null) {
            String bigText;
            if (item.isBought()) {
                bigText = String.format(getString(R.string.bought_item_in_list_big_text), currentUserRecord.name, item.getName(), title.getText().toString());
            } else {
                bigText = String.format(getString(R.string.not_bought_item_in_list_big_text), currentUserRecord.name, item.getName(), title.getText().toString());
            }
            notifyOtherDevices(listUsers, bigText, "bought_item_action", listId);
        }
    }

    private void setAddEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
    }

    /**
     * Only stores the flag; the preference listener then re-queries the items, and that is what
     * applies it.
     */
    private void setHideBought(boolean hide) {
        getPrefs().edit().putBoolean("hide_bought", hide).apply();
    }

    /**
     * Re-anchors the list below the given view; beginDelayedTransition animates the resulting
     * layout change on the next layout pass.
     */
    private void moveRecyclerBelow(int viewId) {
        // Animating view position change
        TransitionManager.beginDelayedTransition(rootView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, viewId);
        recyclerView.setLayoutParams(params);
    }

    private void setListTitle(String listName) {
        title.setText(listName);
    }

    private void applyColorTheme(int colorKey) {
        // The stored value is a color key. It is turned into a theme before the theme resources
        // are looked up.
        int themeResId = AppUtils.getThemeForIndex(colorKey);
        // The toolbar and the FAB always follow the list's theme, while the status bar is
        // recolored only when the activity's isPro flag is set.
        toolbar.setBackgroundResource(AppUtils.getPrimaryColorResId(getActivity(), themeResId));
        if (((MainActivity) getActivity()).isPro) {
            AppUtils.setStatusBarColor(getActivity(), AppUtils.getPrimaryDarkColor(getActivity(), themeResId));
        }
        fab.setBackgroundTintList(AppUtils.getAccentColors(getActivity(), themeResId));
    }

    /**
     * Handles a left swipe at the given adapter position. The reference and name are taken before
     * any dialog, so the buttons delete the swiped item's node. bigText stays null while the user
     * record has not loaded, and that suppresses the notification.
     */
    private void confirmDeleteItem(final int position) {
        final DatabaseReference reference = itemsAdapter.getItemAt(position).reference;
        final String bigText;
        final String name = itemsAdapter.getItemAt(position).getName();
        if (currentUserRecord != null) {
            bigText = String.format(getString(R.string.delete_item_from_list_big_text), currentUserRecord.name, name, title.getText().toString());
        } else {
            bigText = null;
        }
        // Without confirmation the item is deleted straight away, updatedAt included.
        if (!confirmDelete) {
            reference.removeValue();
            listRef.child("updatedAt").setValue(Calendar.getInstance().getTimeInMillis());
            if (bigText != null) {
                notifyOtherDevices(listUsers, bigText, "delete_item_action", listId);
            }
        } else {
            // Each of the three buttons dismisses the dialog; only the negative one leaves the
            // item in the database.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete)
                    .setMessage(R.string.are_you_shure)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel brings the swiped row back; the database value stays.
                            itemsAdapter.refreshItem(position);
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.dont_ask, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reference.removeValue();
                            long timeStamp = Calendar.getInstance().getTimeInMillis();
                            listRef.child("updatedAt").setValue(timeStamp);
                            confirmDelete = false;
                            dialog.dismiss();
                            if (bigText != null) {
                                notifyOtherDevices(listUsers, bigText, "delete_item_action", listId);
                            }
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reference.removeValue();
                            long timeStamp = Calendar.getInstance().getTimeInMillis();
                            listRef.child("updatedAt").setValue(timeStamp);
                            dialog.dismiss();
                            if (bigText != null) {
                                notifyOtherDevices(listUsers, bigText, "delete_item_action", listId);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Handles a right swipe. The item's current values are copied into finals first so that the OK
     * handler can rebuild a full ShoppingItem: createdAt, bought state and manual order carry over
     * unchanged, and updatedAt gets the current time. The dialog reuses the shared adapters
     * through setupAddInputs.
     */
    private void showEditItemDialog(final int position) {
        final ShoppingItem item = itemsAdapter.getItemAt(position);
        final String currentName = item.getName();
        final long currentCreatedAt = item.createdAt;
        final String currentQuantity = item.quantity;
        final String currentMeasure = item.measure;
        final String currentCategory = item.getCategory();
        final boolean currentBought = item.isBought();
        final String currentComment = item.comment;
        final String currentManualOrder = item.getManualOrder();
        final DatabaseReference reference = item.reference;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_item, null, false);
        final AutoCompleteTextView nameEdit = ButterKnife.findById(view, R.id.name_edit);
        final EditText quantityEdit = ButterKnife.findById(view, R.id.qty_edit);
        final Spinner measuresSpinner = ButterKnife.findById(view, R.id.spinner);
        final Spinner categorySpinner = ButterKnife.findById(view, R.id.spinner2);
        final EditText commentEdit = ButterKnife.findById(view, R.id.comment_edit);
        nameEdit.setText(currentName);
        quantityEdit.setText(currentQuantity);
        measuresSpinner.setAdapter(measuresAdapter);
        measuresSpinner.setSelection(measuresAdapter.indexOfItem(currentMeasure));
        setupAddInputs(nameEdit, categorySpinner);
        // A category that is no longer offered leaves the spinner on its default first entry.
        int index = categoriesAdapter.indexOfItem(currentCategory);
        if (index != -1) {
            categorySpinner.setSelection(index);
        }
        commentEdit.setText(currentComment);

        builder.setTitle(R.string.edit)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        itemsAdapter.refreshItem(position);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Capitalized through AppUtils; the empty check below is made on this
                        // result.
                        final String name = AppUtils.capitalize(nameEdit.getText().toString());
                        // With an empty name nothing is written, but the row is still redrawn
                        // below.
                        if (!name.isEmpty()) {
                            String quantity = quantityEdit.getText().toString();
                            String measure = "";
                            if (!quantity.isEmpty()) {
                                // If we input "quantity" then we need "measure" too
                                measure = (String) measuresSpinner.getSelectedItem();
                            }
                            // The category is read from the shared adapter at the spinner's
                            // position, so position 0 yields whatever entry the adapter pins
                            // first.
                            String category = (String) categoriesAdapter.getItem(categorySpinner.getSelectedItemPosition());
                            long timeStamp = Calendar.getInstance().getTimeInMillis();
                            String comment = commentEdit.getText().toString();
                            ShoppingItem newItem = new ShoppingItem(name, currentCreatedAt, timeStamp, quantity, measure, category,
                                    currentBought, comment, currentManualOrder);
                            // setValue replaces the whole node at the item's key, and the list's
                            // updatedAt is stamped with the same time.
                            reference.setValue(newItem);
                            listRef.child("updatedAt").setValue(timeStamp);
                            saveSuggestion(name, category);
                            if (currentUserRecord != null) {
                                String bigText = String.format(getString(R.string.edit_item_in_list_big_text), currentUserRecord.name, name, title.getText().toString());
                                notifyOtherDevices(listUsers, bigText, "edit_item_action", listId);
                            }
                        }
                        itemsAdapter.refreshItem(position);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Called by both the goods and the measures listeners, so whichever delivers second reveals
     * the inputs. Nothing sets the flags back to false, so once shown the inputs stay visible.
     */
    private void hideLoadingIfReady() {
        if (!loadStates.contains(false)) {
            addViewProgress.setVisibility(View.GONE);
            addView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Relies on the toolbar menu that setupToolbar inflated.
     */
    private void setShareIcon(int iconResId) {
        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(R.id.users);
        item.setIcon(iconResId);
    }

    /**
     * Every listener hangs off listRef or userRef, so this has to run before onResume attaches
     * them; onCreateView calls it.
     */
    private void initDatabaseRefs() {
        listId = getArguments().getString("list_id_extra");
        listRef = rootRef.child("lists").child(listId);
        userRef = rootRef.child("users").child(getUserId());
    }

    /**
     * Saves the result of a drag: each unbought item gets its current adapter position, formatted
     * by AppUtils.formatIndex, as its manual order and is written back. Items at positions 0, 1
     * and 2 get formatIndex(0), formatIndex(1) and formatIndex(2). Bought items keep the order
     * they had stored.
     */
    private void applyManualOrder() {
        if (manualOrderChanged) {
            ArrayList<ShoppingItem> shoppingItems = itemsAdapter.getItems();
            for (ShoppingItem item : shoppingItems) {
                if (!item.isBought()) {
                    item.setManualOrder(AppUtils.formatIndex(shoppingItems.indexOf(item)));
                    item.reference.setValue(item);
                }
            }
            manualOrderChanged = false;
        }
    }

    /**
     * Run by dataObserver whenever the adapter reports a full change.
     */
    private void updateEmptyView() {
        if (itemsAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the toolbar for each new view. Sort choices go to saveSortOrder and the hide-bought
     * toggle goes to preferences; both come back through onSharedPreferenceChanged, which
     * re-queries the items. The users entry needs an account that is not anonymous.
     */
    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListFragment.this.navigateBack();
            }
        });
        toolbar.inflateMenu(R.menu.shopping_list_main_toolbar);
        final MenuItem hideBoughtItem = toolbar.getMenu().findItem(R.id.hide_bought);
        // The check mark is seeded from the preferences, not from the items that are loaded.
        hideBoughtItem.setChecked(isHideBought());
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sort:
                        showChoiceDialog(R.string.sort, R.array.sort_types, sortOrder, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveSortOrder(which);
                                dialog.dismiss();
                            }
                        });
                        return true;
                    case R.id.users:
                        assert (currentUser != null);
                        if (!currentUser.isAnonymous()) {
                            showUsersDialog();
                        } else {
                            showLoginRequired();
                        }
                        return true;
                    case R.id.hide_bought:
                        if (isHideBought()) {
                            hideBoughtItem.setChecked(false);
                            setHideBought(false);
                        } else {
                            hideBoughtItem.setChecked(true);
                            setHideBought(true);
                        }
                        return true;
                    case R.id.delete_bought:
                        showConfirmDialog(R.string.delete_bought, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, Object> updateMap = new HashMap<>();
                                // The keys are child keys under items and the null values delete
                                // them, so all bought items go in one update. boughtItems comes
                                // from the last items snapshot and includes items hidden by
                                // hide-bought.
                                for (ShoppingItem item : boughtItems) {
                                    updateMap.put(item.reference.getKey(), null);
                                }
                                listRef.child("items").updateChildren(updateMap);
                                dialog.dismiss();
                            }
                        });
                        return true;
                    case R.id.clear_list:
                        showConfirmDialog(R.string.clear_list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the whole items node; the items listener then delivers
                                // an empty list.
                                listRef.child("items").removeValue();
                                dialog.dismiss();
                            }
                        });
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * When the fragment was opened from an intent, with the argument flag true, it shows the
     * all-lists screen instead of going back.
     */
    private void navigateBack() {
        if (!getArguments().getBoolean("shown_from_intent_extra", false)) {
            getActivity().onBackPressed();
        } else {
            ((MainActivity) getActivity()).showFragment(new AllListsFragment());
        }
    }

    /**
     * Builds a dialog of user checkboxes. Rows are added only when both member and contact loading
     * have finished: members first, all checked, then contacts that are not yet members,
     * unchecked. Otherwise the progress bar stays and only the email search works. Toggling any
     * row goes through userCheckedListener.
     */
    private void showUsersDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_users, null, false);

        final LinearLayout usersContainer = ButterKnife.findById(view, R.id.users_container);
        ProgressBar minProgress = ButterKnife.findById(view, R.id.progress_min);
        if (!usersLoadStates.contains(false)) {
            minProgress.setVisibility(View.GONE);
            usersContainer.setVisibility(View.VISIBLE);
            for (User user : listUsers) {
                CheckBox checkBox = new CheckBox(getActivity());
                checkBox.setChecked(true);
                // Current user
                if (listUsers.indexOf(user) == 0) {
                    checkBox.setEnabled(false);
                }
                checkBox.setText(user.name + " <" + user.email + ">");
                checkBox.setTag(user.key);
                checkBox.setOnCheckedChangeListener(userCheckedListener);
                usersContainer.addView(checkBox);
            }
            for (User user : contactUsers) {
                boolean isInList = false;
                // Contacts are matched to members by key, so a contact who is already in the list
                // gets no second row.
                for (User u : listUsers) {
                    if (user.key.equals(u.key)) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    CheckBox checkBox = new CheckBox(getActivity());
                    checkBox.setText(user.name + " <" + user.email + ">");
                    checkBox.setTag(user.key);
                    checkBox.setOnCheckedChangeListener(userCheckedListener);
                    usersContainer.addView(checkBox);
                }
            }
        }

        final EditText inputField = ButterKnife.findById(view, R.id.input);
        final ImageButton searchButton = ButterKnife.findById(view, R.id.search_btn);
        final ProgressBar searchProgress = ButterKnife.findById(view, R.id.progress);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = inputField.getText().toString().trim();
                // currentUserRecord has to be loaded here, because its email is read for the
                // comparison.
                if (!email.isEmpty() && !email.equals(currentUserRecord.email)) { // Excluding current user
                    searchProgress.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);

                    // startAt and endAt on the same value make an exact match on email; only the
                    // first matching user is used.
                    Query searchQuery = rootRef.child("users").orderByChild("email").startAt(email).endAt(email);
                    searchQuery.keepSynced(true);
                    searchQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                DataSnapshot resultSnapshot = dataSnapshot.getChildren().iterator().next();
                                final User foundUser = resultSnapshot.getValue(User.class);
                                foundUser.key = resultSnapshot.getRef().getKey();
                                Map<String, Object> updateMap = new HashMap<>();
                                if (!contactUsers.contains(foundUser)) { // We should add user to contacts if it's an unknown one
                                    updateMap.put("users/" + getUserId() + "/" + "contacts" + "/"
                                            + foundUser.key, true);
                                }
                                // Membership on both sides, plus the contact entry when needed,
                                // goes into one multi-path update, so the writes succeed or fail
                                // together.
                                updateMap.put("lists/" + listId + "/users/" + foundUser.key, true);
                                updateMap.put("userLists/" + foundUser.key + "/" + listId, true);
                                rootRef.updateChildren(updateMap, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError != null) { // the user was not added
                                            showToast(R.string.permission_denied);
                                            searchProgress.setVisibility(View.GONE);
                                            searchButton.setVisibility(View.VISIBLE);
                                            return;
                                        }
                                        // On success the field is cleared and a checked,
                                        // highlighted row is added directly; the member listener
                                        // separately reloads listUsers from the database.
                                        inputField.getText().clear();
                                        // Adding new checkBox
                                        CheckBox checkBox = new CheckBox(getActivity());
                                        checkBox.setChecked(true);
                                        checkBox.setBackgroundColor(Color.CYAN); // To favor new checkbox adding
                                        checkBox.setText(foundUser.name + " <" + foundUser.email + ">");
                                        checkBox.setTag(foundUser.key);
                                        checkBox.setOnCheckedChangeListener(userCheckedListener);
                                        usersContainer.addView(checkBox);
                                        searchProgress.setVisibility(View.GONE);
                                        searchButton.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                showToast(R.string.user_not_found);
                                searchProgress.setVisibility(View.GONE);
                                searchButton.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showToast(R.string.user_not_found);
                            TransitionManager.beginDelayedTransition((ViewGroup) view);
                            searchProgress.setVisibility(View.GONE);
                            searchButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
        builder.setTitle(R.string.list_users)
                .setCancelable(false)
                .setView(view)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Offered when an anonymous user opens sharing; the log-in button hands over to the activity.
     */
    private void showLoginRequired() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.need_login)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((MainActivity) getActivity()).startLogin();
                    }
                }).show();
    }

    /**
     * Order matters: touches are blocked before the FAB morphs, the list moves below the reveal
     * view as the transform starts, and the keyboard opens only after it ends.
     */
    private void showAddPanel() {
        recyclerView.addOnItemTouchListener(touchListener); // To disable scroll
        FabTransformation.with(fab).setListener(new FabTransformation.OnTransformListener() {
            @Override
            public void onStartTransform() {
                moveRecyclerBelow(R.id.add_root_reveal);
            }

            @Override
            public void onEndTransform() {
                showKeyboard(name);
            }
        }).transformTo(addRoot);
    }

    /**
     * Reverses showAddPanel; scrolling is enabled again only after the transform ends, once the
     * list is back below the toolbar.
     */
    private void hideAddPanel() {
        FabTransformation.with(fab).setListener(new FabTransformation.OnTransformListener() {
            @Override
            public void onStartTransform() {
                moveRecyclerBelow(R.id.toolbar);
            }

            @Override
            public void onEndTransform() {
                hideKeyboard(name);
                recyclerView.removeOnItemTouchListener(touchListener); // To enable scroll
            }
        }).transformFrom(addRoot);
    }

    /**
     * Attaches the live items query, ordered by the index field that matches sortOrder. It is
     * called from onResume and again on each change to the sort or hide-bought preference, and the
     * stored listener is removed first.
     */
    private void subscribeToItems() {
        String key;
        switch (sortOrder) {
            case 0:
                key = "orderByCategoryIndex";
                break;
            case 1:
                key = "orderByNameIndex";
                break;
            case 2:
                key = "manualOrderIndex";
                break;
            default:
                key = "orderByCategoryIndex";
        }
        if (itemsListener != null) {
            listRef.child("items").removeEventListener(itemsListener);
        }
        itemsListener = listRef.child("items").orderByChild(key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<ShoppingItem> itemsToShow = new ArrayList<>();
                boughtItems = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    ShoppingItem item = snapshot.getValue(ShoppingItem.class);
                    item.reference = snapshot.getRef();
                    if (!isHideBought()) {
                        itemsToShow.add(item);
                    } else {
                        if (!item.isBought()) {
                            itemsToShow.add(item);
                        }
                    }
                    if (item.isBought()) {
                        boughtItems.add(item);
                    }
                }
                // The group mode is set before the items, so the adapter groups the new data by
                // the current sort.
                itemsAdapter.setGroupMode(sortOrder);
                itemsAdapter.setItems(itemsToShow);
                refreshWidgetIfCurrent(listId);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private boolean isHideBought() {
        return getPrefs().getBoolean("hide_bought", false);
    }

    /**
     * A new category is stored in the user's goods as a Product with an empty name, which lets a
     * category exist without any item. Duplicate and empty names are ignored, and a null input
     * does nothing. selectedCategory makes the spinner land on the new category when the goods
     * listener rebuilds it.
     */
    @OnClick(R.id.add_category_btn)
    public void onAddCategoryClicked() {
        showInputDialog(R.string.add_category, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String category = getInputText();
                if (category != null) {
                    category = AppUtils.capitalize(category);
                    if (!categoryNames.contains(category) && !category.isEmpty()) {
                        selectedCategory = category;
                        userGoodsRef.push().setValue(new Product("", category));
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a new item from the add panel: createdAt and updatedAt share one timestamp, bought is
     * false, and the manual order is the adapter's current count. With five rows shown it gets
     * formatIndex(5) and sorts after them. The item is pushed under a new key, updatedAt is
     * stamped, the name is saved as a suggestion and the inputs are cleared for the next entry.
     */
    @OnClick(R.id.add_btn)
    public void onAddClicked() {
        final String name = AppUtils.capitalize(this.name.getText().toString());
        if (name.isEmpty()) return; // a name of spaces would store a nameless item
        String quantity = this.quantity.getText().toString();
        String measure = "";
        if (!quantity.isEmpty()) {
            // If we input "quantity" then we need "measure" too
            measure = (String) measuresSpinner.getSelectedItem();
        }
        // Kept in selectedCategory so the spinner stays on this category after the goods listener
        // rebuilds it.
        selectedCategory = (String) categoriesAdapter.getItem(categoriesSpinner.getSelectedItemPosition());
        long timeStamp = Calendar.getInstance().getTimeInMillis();
        String comment = this.comment.getText().toString();
        ShoppingItem item = new ShoppingItem(name, timeStamp, timeStamp, quantity, measure, selectedCategory,
                false, comment, AppUtils.formatIndex(itemsAdapter.getItemCount()));
        listRef.child("items").push().setValue(item);
        listRef.child("updatedAt").setValue(timeStamp);
        saveSuggestion(name, selectedCategory);

        this.name.getText().clear();
        this.quantity.getText().clear();
        this.comment.getText().clear();
        this.name.requestFocus();

        showToastMessage(name);
        // Other members are notified with the same action string that edits use.
        if (currentUserRecord != null) {
            String bigText = String.format(getString(R.string.new_item_in_list_big_text), currentUserRecord.name, name, title.getText().toString());
            notifyOtherDevices(listUsers, bigText, "edit_item_action", listId);
        }
    }

    /**
     * Adds a trimmed measure that is not empty and not already present to the adapter's list, then
     * writes that list in full to measuresRef. pendingMeasure lets the measures listener select it
     * when the new value arrives.
     */
    @OnClick(R.id.add_measure_btn)
    public void onAddMeasureClicked() {
        showInputDialog(R.string.add_measure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String measure = getInputText();
                if (measure != null) {
                    measure = measure.trim();
                    List<String> measures = measuresAdapter.getItems();
                    if (!measures.contains(measure) && !measure.isEmpty()) {
                        measures.add(measure);
                        pendingMeasure = measure;
                        measuresRef.setValue(measures);
                    }
                }
                dialog.dismiss();
            }
        });
    }

    @OnClick(R.id.cancel_btn)
    public void onCancelClicked() {
        hideAddPanel();
    }

    /**
     * Runs once per view. Views are bound first, then the database references and the sort order
     * are set up, because the adapter and the toolbar need them. The database listeners are
     * attached later, in onResume, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View root = inflater.inflate(R.layout.fragment_shopping_list, parent, false);
        unbinder = ButterKnife.bind(this, root);
        setupAddInputs(name, categoriesSpinner);
        measuresSpinner.setAdapter(measuresAdapter);
        initDatabaseRefs();
        sortOrder = getSortOrder();
        preferences = getPrefs();
        setupToolbar();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tapping a row flips the bought state and the checkbox at once, and the database write
        // follows 700 ms later through scheduleItemUpdate, so quick taps are batched. The adapter
        // also gets sortOrder, a label for the bought group and the stored last_time_stamp
        // preference, which is 0 when absent.
        itemsAdapter = new ItemsStickyAdapter(new ItemsStickyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ShoppingItem item, ShoppingItemHolder holder) {
                if (item.isBought()) {
                    item.setBought(false);
                    holder.setChecked(false);
                } else {
                    item.setBought(true);
                    holder.setChecked(true);
                }
                scheduleItemUpdate(item, 700);
            }
        }, sortOrder, getString(R.string.is_bought), preferences.getLong("last_time_stamp", 0));
        // Registered in onResume and removed in onPause; on each full change it refreshes the
        // sticky headers and the empty view.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                decoration.invalidateHeaders();
                updateEmptyView();
            }
        };
        recyclerView.setAdapter(itemsAdapter);

        // Dragging up or down reorders; a left swipe deletes and a right swipe edits, both through
        // the swiped row's adapter position.
        SwipeActionCallback callback = new SwipeActionCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, getActivity(),
                R.drawable.ic_mode_edit_24dp, R.drawable.ic_cancel_24dp) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                switch (swipeDir) {
                    case ItemTouchHelper.LEFT:
                        confirmDeleteItem(viewHolder.getAdapterPosition());
                        break;
                    case ItemTouchHelper.RIGHT:
                        showEditItemDialog(viewHolder.getAdapterPosition());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
                // Only manual order accepts a move; the adapter reorders locally and
                // applyManualOrder writes the new order in onPause.
                if (sortOrder == 2) {
                    itemsAdapter.moveItem(dragged.getAdapterPosition(), target.getAdapterPosition());
                    manualOrderChanged = true;
                    return true;
                } else {
                    // Not allowed
                    return false;
                }
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        decoration = new StickyRecyclerHeadersDecoration(itemsAdapter);
        recyclerView.addItemDecoration(decoration); // Adding decoration after calling setAdapter()

        ((MainActivity) getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        return root;
    }

    /**
     * Unbinds the views and unlocks the navigation drawer that onCreateView locked closed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        ((MainActivity) getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The editor action on the comment field works as the add button, but an empty name sends
     * focus back to the name field instead. Returning true consumes the action.
     */
    @OnEditorAction(R.id.comment_edit)
    public boolean onEditorAction() {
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
        showAddPanel();
    }

    /**
     * Undoes what onResume set up: all six database listeners are detached and their handles
     * cleared, and the preference listener and adapter observer are unregistered. Then a pending
     * drag order is saved, and ticked items still waiting on the debounce are written right away.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (listListener != null) {
            listRef.removeEventListener(listListener);
        }
        if (categoriesListener != null) {
            userGoodsRef.removeEventListener(categoriesListener);
        }
        if (measuresListener != null) {
            measuresRef.removeEventListener(measuresListener);
        }
        if (itemsListener != null) {
            listRef.child("items").removeEventListener(itemsListener);
        }
        if (currentUserListener != null) {
            userRef.removeEventListener(currentUserListener);
        }
        if (listUsersListener != null) {
            listRef.child("users").removeEventListener(listUsersListener);
        }
        listListener = null;
        categoriesListener = null;
        measuresListener = null;
        itemsListener = null;
        currentUserListener = null;
        listUsersListener = null;
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        itemsAdapter.unregisterAdapterDataObserver(dataObserver);
        applyManualOrder();
        // The delayed flush is cancelled first, so it cannot write these items again after they
        // are written directly below.
        handler.removeCallbacksAndMessages(null);
        for (ShoppingItem item : pendingItems) {
            item.reference.setValue(item);
        }
        pendingItems.clear();
    }

    /**
     * Attaches the live listeners for the list record, items, goods, measures, current user and
     * members. The goods and measures callbacks feed loadStates, and the user and members
     * callbacks feed usersLoadStates.
     */
    @Override
    public void onResume() {
        super.onResume();
        listListener = listRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means the list does not exist here, so the screen goes back and
                // shows a toast.
                if (dataSnapshot.getValue() != null) {
                    mainProgress.setVisibility(View.GONE);
                    ShoppingList list = dataSnapshot.getValue(ShoppingList.class);
                    setListTitle(list.name);
                    applyColorTheme(list.colorKey);
                    // colorKey is both applied as a theme and kept as colorIndex for the palette.
                    colorIndex = list.colorKey;
                    // More than one member key marks the list as shared: two users give the people
                    // icon, one gives the share icon.
                    if (list.users.keySet().size() > 1) {
                        setShareIcon(R.drawable.ic_people_24dp);
                    } else {
                        setShareIcon(R.drawable.ic_share_24dp);
                    }
                } else {
                    navigateBack();
                    ListFragment.this.showToast(R.string.no_list);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                navigateBack();
                ListFragment.this.showToast(R.string.permission_denied);
            }
        });
        subscribeToItems();
        categoriesListener = userGoodsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Empty goods start loadGoods when online and show a toast otherwise; loadStates
                // is not set in this branch, so the add inputs stay hidden.
                if (dataSnapshot.getValue() == null) {
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        loadGoods();
                    } else {
                        showToast(R.string.no_connection);
                    }
                } else {
                    List<Product> productList = new ArrayList<>();
                    itemNames.clear();
                    categoryNames.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Product product = snapshot.getValue(Product.class);
                        product.reference = snapshot.getRef();
                        productList.add(product);
                        itemNames.add(product.name);
                        // Categories are de-duplicated in the order first seen and then sorted
                        // with String.compareTo, which is case-sensitive.
                        if (!categoryNames.contains(product.category)) {
                            categoryNames.add(product.category);
                        }
                    }
                    Collections.sort(categoryNames, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return lhs.compareTo(rhs);
                        }
                    });
                    updateCategories(categoryNames);
                    namesAdapter.setAllItems(productList);
                    loadStates.set(0, true);
                    hideLoadingIfReady();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        measuresListener = measuresRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        loadMeasures();
                    } else {
                        showToast(R.string.no_connection);
                    }
                } else {
                    // Measures are stored as a list and read back through GenericTypeIndicator as
                    // ArrayList<String>.
                    List<String> measures = dataSnapshot.getValue(new GenericTypeIndicator<ArrayList<String>>() {});
                    measuresAdapter.setItems(measures);
                    // Restore selected position for a newly added measure
                    if (pendingMeasure != null) {
                        measuresSpinner.setSelection(measuresAdapter.indexOfItem(pendingMeasure));
                        pendingMeasure = null;
                    }
                    loadStates.set(1, true);
                    hideLoadingIfReady();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // On each change to the user's record, the contacts are reloaded one by one. loadedCount
        // starts at 1 and is compared before it is incremented, so with three contacts the third
        // callback sees 3 and marks loading as done.
        currentUserListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    currentUserRecord = dataSnapshot.getValue(User.class);
                    currentUserRecord.key = dataSnapshot.getRef().getKey();
                    // Marked unfinished first, so the users dialog waits for the fresh contact
                    // list.
                    usersLoadStates.set(1, false);
                    contactUsers.clear();
                    if (currentUserRecord.contacts != null) {
                        Set<String> contactIds = currentUserRecord.contacts.keySet();
                        final int contactCount = contactIds.size();
                        final int[] loadedCount = {1};
                        for (String userId : contactIds) {
                            DatabaseReference contactRef = rootRef.child("users").child(userId);
                            contactRef.keepSynced(true);
                            contactRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    User user = dataSnapshot.getValue(User.class);
                                    // A contact whose user record is gone is skipped but counted.
                                    if (user != null) {
                                        user.key = dataSnapshot.getRef().getKey();
                                        contactUsers.add(user);
                                    }
                                    if (loadedCount[0] == contactCount) {
                                        usersLoadStates.set(1, true);
                                    } else {
                                        loadedCount[0]++;
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    } else {
                        // Without a contacts map there is nothing to load.
                        usersLoadStates.set(1, true);
                    }
                } else {
                    // A missing record is created from the signed-in account, but only once the
                    // activity has an installation id; writing it fires this listener again with
                    // the new record.
                    if (((MainActivity) getActivity()).installationId != null) {
                        Map<String, Boolean> installationMap = new HashMap<>();
                        installationMap.put(((MainActivity) getActivity()).installationId, true);
                        assert (currentUser != null);
                        currentUserRecord = new User(currentUser.getEmail(), currentUser.getDisplayName(), installationMap, AppUtils.getDefaultColorKey(getActivity()));
                        userRef.setValue(currentUserRecord);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Reloads every member's user record whenever membership changes, using the same counter
        // scheme as the contacts: with two members, the second callback sees 2 and sets the flag.
        listUsersListener = listRef.child("users").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                usersLoadStates.set(0, false);
                listUsers.clear();
                // The count is taken from this snapshot before the reads start, so the target
                // matches the members it lists.
                final long memberCount = dataSnapshot.getChildrenCount();
                final long[] loadedCount = {1};
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        DatabaseReference reference = rootRef.child("users").child(snapshot.getKey());
                        reference.keepSynced(true);
                        reference.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    User user = dataSnapshot.getValue(User.class);
                                    user.key = dataSnapshot.getRef().getKey();
                                    if (user.key.equals(getUserId())) {
                                        listUsers.add(0, user); // Current user is always first in a list
                                    } else {
                                        listUsers.add(user);
                                    }
                                }
                                // A member whose record is gone also advances the counter, so
                                // loading ends at the child count.
                                if (loadedCount[0] == memberCount) {
                                    usersLoadStates.set(0, true);
                                } else {
                                    loadedCount[0]++;
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }
                } else {
                    // An empty members node counts as finished at once.
                    usersLoadStates.set(0, true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Registered after subscribeToItems, so preference changes from here on re-query the
        // items.
        preferences.registerOnSharedPreferenceChangeListener(this);
        itemsAdapter.registerAdapterDataObserver(dataObserver);
    }

    /**
     * sort_order is read again before re-subscribing so that the query uses the new key;
     * hide_bought needs only a re-subscribe, because the snapshot callback reads the flag itself.
     * Other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "sort_order":
                sortOrder = getSortOrder();
                subscribeToItems();
                break;
            case "hide_bought":
                subscribeToItems();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a dialog to rename and recolor the list. The palette starts at colors[colorIndex], and
     * a picked color is mapped back to an index by AppUtils.getColorIndex and held in a
     * one-element array so the listener can change it. On OK, colorKey is written only if it
     * differs from colorIndex, and the list listener then applies the new theme and title.
     */
    @OnClick(R.id.title)
    public void onTitleClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_on_title, null, false);
        final SpectrumPalette palette = ButterKnife.findById(view, R.id.palette);
        palette.setSelectedColor(colors[colorIndex]);
        final int[] selectedColorIndex = new int[]{colorIndex};
        palette.setOnColorSelectedListener(new SpectrumPalette.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                selectedColorIndex[0] = AppUtils.getColorIndex(color, getActivity());
            }
        });

        final EditText inputField = ButterKnife.findById(view, R.id.input);
        inputField.setText(title.getText());

        builder.setTitle(R.string.rename_list)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedColorIndex[0] != colorIndex) {
                            listRef.child("colorKey").setValue(selectedColorIndex[0]);
                        }
                        String newName = inputField.getText().toString();
                        if (!newName.equals(title.getText()) && !newName.isEmpty()) {
                            listRef.child("name").setValue(inputField.getText().toString());
                            if (currentUserRecord != null) {
                                String bigText = String.format(getString(R.string.rename_list_big_text), currentUserRecord.name, title.getText().toString());
                                notifyOtherDevices(listUsers, bigText, "edit_item_action", listId);
                            }
                        }
                        // The widget is refreshed whether or not anything was written.
                        refreshWidgetIfCurrent(listId);
                        dialog.dismiss();
                    }
                }).show();
    }
}
