/*
 * Shows the user's shopping lists in a staggered grid fed by the Firebase Realtime Database.
 * onResume attaches one listener on the user's saved list order and one on the userLists index;
 * the index listener then attaches a listener on each list. Loaded lists collect in listsById and
 * reach the adapter sorted by listIds. onPause detaches every listener and writes a new order if
 * cards were dragged. Swiping left offers deletion, which copies the list into a local trash and
 * removes it for each member. onStop stores the sorted lists for the app widget.
 */
package top.shoppinglist.shared.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.SwipeActionCallback;
import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.activities.PrefsActivity;
import top.shoppinglist.shared.adapters.ListsAdapter;
import top.shoppinglist.shared.model.ShoppingList;
import top.shoppinglist.shared.model.User;
import top.shoppinglist.shared.model.json.ShoppingListCollectionJson;
import top.shoppinglist.shared.model.json.ShoppingListJson;
import top.shoppinglist.shared.json.ListIndex;

public class AllListsFragment extends BaseListFragment {

    @BindView(R.id.empty_view_text)
    TextView empty;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.progress)
    ProgressBar progressBar;

    /**
     * Keys in the saved display order. The order listener replaces this list wholesale; it starts
     * empty until that listener delivers.
     */
    private ArrayList<String> listIds = new ArrayList<>();

    private Unbinder unbinder;
    /**
     * Each per-list reference paired with its listener, so the listeners can be detached on pause
     * or when the index changes.
     */
    private final Set<Pair<DatabaseReference, ValueEventListener>> listeners = new HashSet<>();
    /**
     * The latest copy of each list, keyed by database key; it is rebuilt on every userLists
     * change.
     */
    private final Map<String, ShoppingList> listsById = new HashMap<>();
    private ListsAdapter adapter;
    /**
     * Registered in onResume and unregistered in onPause. Only onChanged is overridden, so only
     * whole-data notifications refresh the empty view.
     */
    private RecyclerView.AdapterDataObserver observer;

    /**
     * Field initialisers run at construction, so getUserId must already return the signed-in user
     * when the fragment is created.
     */
    private final DatabaseReference listsRef = rootRef.child("lists");
    private final DatabaseReference userListsRef = rootRef.child("userLists").child(getUserId());
    private final DatabaseReference listsOrderRef = rootRef.child("listsOrder").child(getUserId());

    private ValueEventListener listsOrderListener;
    private ValueEventListener userListsListener;

    /**
     * Counts first callbacks from the per-list listeners so the grid is filled once all of them
     * have reported.
     */
    private long loadedCount;
    private long listCount;

    /**
     * Set by a drag in onMove and cleared after saving, so an unchanged order is never written.
     */
    private boolean orderChanged = false;

    public AllListsFragment() {
    }

    /**
     * Writes the keys in the adapter's current order as an array, replacing the stored order. The
     * local listIds hides the field, which keeps its old value until the order listener fires
     * again.
     */
    private void saveListsOrder(List<ShoppingList> lists) {
        if(orderChanged) {
            final List<String> listIds = new ArrayList<>();
            for(ShoppingList shoppingList : lists)
                listIds.add(shoppingList.reference.getKey());
            listsOrderRef.setValue(listIds);
            orderChanged = false;
        }
    }

    private void showDeleteDialog(final int position) {
        // The list, its key, its members and the message are captured now, because the position
        // may no longer match once the dialog answers.
        final ShoppingList list = adapter.getItem(position);
        final String listId = adapter.getItem(position).reference.getKey();
        final Set<String> users = adapter.getItem(position).users.keySet();
        assert currentUser != null;
        // The notification text combines the current user's display name with the list name.
        final String message = String.format(getString(R.string.delete_list_notification_big_text),
                currentUser.getDisplayName(), adapter.getItem(position).name);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.delete).setMessage(R.string.are_you_shure).setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Redraws the card that was swiped away, putting it back in the grid.
                        adapter.notifyItemChanged(position);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trash is a JSON string in preferences; it is null when nothing has
                        // been deleted yet.
                        String json = getPrefs().getString("bin_trash", null);
                        ShoppingListCollectionJson shoppingListCollectionJson = new ShoppingListCollectionJson(json);
                        // Inserting at index 0 keeps the trash newest-first.
                        shoppingListCollectionJson.lists.add(0, new ShoppingListJson(list, getSortOrder()));
                        getPrefs().edit().putString("bin_trash", shoppingListCollectionJson.toJSONString()).apply();
                        listsRef.child(listId).removeValue();
                        userListsRef.child(listId).removeValue();
                        dialog.dismiss();

                        // Removes the list from each member's index and sends that member's device
                        // a delete_list_action notification.
                        for (String userId : users) {
                            rootRef.child("userLists").child(userId).child(listId).removeValue();
                            DatabaseReference usersRef = rootRef.child("users").child(userId);
                            usersRef.keepSynced(true);
                            usersRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Members without a user record get no notification.
                                    if (dataSnapshot.getValue() != null) {
                                        User user = dataSnapshot.getValue(User.class);
                                        notifyDevice(user, message, "delete_list_action", listId);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError error) {

                                }
                            });
                        }

                        refreshWidgetIfCurrent(listId);
                    }
                }).show();
    }

    /**
     * Replaces the container with a ListFragment for the given key, on the back stack, so Back
     * returns to this grid.
     */
    private void openList(String listId) {
        ListFragment listFragment = new ListFragment();
        Bundle args = new Bundle();
        args.putString("list_id_extra", listId);
        listFragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.fragment_container, listFragment).commit();
    }

    private void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            empty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast needs a MainActivity host. The status bar is recoloured only for the pro build
        // flag.
        if(((MainActivity)getActivity()).isPro) {
            AppUtils.setStatusBarColor(getActivity(), AppUtils.getPrimaryDarkColor(getActivity(), R.style.AppTheme));
        }

        View v = inflater.inflate(R.layout.fragment_all_lists, container, false);
        unbinder = ButterKnife.bind(this, v);

        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).getDrawerLayout().openDrawer(Gravity.START);
            }
        });

        toolbar.inflateMenu(R.menu.main_toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(getActivity(), PrefsActivity.class));
                return true;
            }
        });

        // Three columns in landscape, two otherwise.
        int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ListsAdapter(new ListsAdapter.OnListClickListener() {
            @Override
            public void onListClick(ShoppingList list) {
                openList(list.reference.getKey());
            }
        }, getSortOrder(), getPrefs().getLong("last_time_stamp", 0));
        observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }
        };
        recyclerView.setAdapter(adapter);

        // Cards can be dragged in all four directions but swiped only to the left.
        SwipeActionCallback swipeActionCallback = new SwipeActionCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                ItemTouchHelper.LEFT, getActivity(), R.drawable.ic_mode_edit_24dp, R.drawable.ic_cancel_24dp) {
            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // A swipe over 20% of the card width counts as a swipe.
                return 0.2f;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                showDeleteDialog(viewHolder.getAdapterPosition());
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Reorders only the adapter; the new order reaches the database in onPause via
                // saveListsOrder.
                adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
                orderChanged = true;
                return true;
            }
        };
        new ItemTouchHelper(swipeActionCallback).attachToRecyclerView(recyclerView);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.fab)
    public void onFabClicked() {
        // Detaching first stops the index write below from rebuilding the grid while this fragment
        // is being replaced.
        if (userListsListener != null)
            userListsRef.removeEventListener(userListsListener);

        long currentTimeStamp = Calendar.getInstance().getTimeInMillis();
        final String listName = AppUtils.formatDate(currentTimeStamp);
        // The colour key is the timestamp's last digit, 0 to 9; a time ending in 7 gives key 7.
        final int colorKey = AppUtils.lastDigit(currentTimeStamp);
        // push creates a unique key on the device, so the key can be used before anything is
        // written.
        final DatabaseReference newListRef = listsRef.push();
        userListsRef.child(newListRef.getKey()).setValue(true);

        Map<String, Boolean> users = new HashMap<>();
        users.put(getUserId(), true);
        newListRef.setValue(new ShoppingList(listName, currentTimeStamp, currentTimeStamp, null, colorKey, users));
        showToast(R.string.new_list_created);

        openList(newListRef.getKey());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every listener must be removed here; otherwise callbacks would keep arriving while the
        // fragment is paused.
        if (userListsListener != null)
            userListsRef.removeEventListener(userListsListener);
        for(Pair<DatabaseReference, ValueEventListener> listener : listeners)
            listener.first.removeEventListener(listener.second);
        if(listsOrderListener != null)
            listsOrderRef.removeEventListener(listsOrderListener);

        userListsListener = null;
        listeners.clear();
        listsOrderListener = null;

        adapter.unregisterAdapterDataObserver(observer);
        // The order listener is already detached, so saving here does not trigger a re-sort.
        saveListsOrder(adapter.getLists());
    }

    @Override
    public void onResume() {
        super.onResume();

        listsOrderListener = listsOrderRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the order node is missing, listIds keeps its previous value.
                if (dataSnapshot.getValue() != null) {
                    GenericTypeIndicator<ArrayList<String>> t = new GenericTypeIndicator<ArrayList<String>>(){};
                    listIds = dataSnapshot.getValue(t);
                    adapter.setLists(AppUtils.sortByKeyOrder(listsById, listIds));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        userListsListener = userListsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every userLists change rebuilds the map and the per-list listeners from
                // scratch, so removed lists disappear and no list is listened to twice.
                listsById.clear();
                for(Pair<DatabaseReference, ValueEventListener> listener : listeners)
                    listener.first.removeEventListener(listener.second);
                listeners.clear();
                // An empty index shows an empty grid, because listsById was just cleared.
                if (!dataSnapshot.exists()) {
                    progressBar.setVisibility(View.GONE);
                    adapter.setLists(AppUtils.sortByKeyOrder(listsById, listIds));
                } else {
                    listCount = dataSnapshot.getChildrenCount();
                    // Starting at 1 makes the listCount-th first callback publish. With 3 lists,
                    // the first and second callbacks raise the count to 2 and 3, and the third
                    // sees 3 == 3 and fills the grid. Later updates publish at once.
                    loadedCount = 1;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        final String listId = snapshot.getRef().getKey();
                        ValueEventListener listener = listsRef.child(listId).addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                ShoppingList shoppingList = dataSnapshot.getValue(ShoppingList.class);
                                // A key still in the index whose list node is gone yields null. It
                                // is skipped but still counted.
                                if (shoppingList != null) {
                                    shoppingList.reference = dataSnapshot.getRef();
                                    listsById.put(shoppingList.reference.getKey(), shoppingList);
                                }

                                if (loadedCount == listCount) {
                                    progressBar.setVisibility(View.GONE);
                                    adapter.setLists(AppUtils.sortByKeyOrder(listsById, listIds));
                                } else
                                    loadedCount++;
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {

                            }
                        });
                        // Keeps the reference with its listener so it can be removed later.
                        listeners.add(new Pair<>(listsRef.child(listId), listener));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // Registered last, to mirror the unregister in onPause.
        adapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs after onPause, so this stores the last loaded lists in saved order as JSON for the
        // widget.
        ListIndex listIndex = new ListIndex(AppUtils.sortByKeyOrder(listsById, listIds));
        getPrefs().edit().putString("appwidget_all_lists", listIndex.toJSONString()).apply();
    }
}
