/*
 * Shows lists moved to the trash, stored as a JSON string under the bin_trash preference, in a
 * staggered grid. Tapping a card asks for confirmation, then restores it as a new database list
 * owned by the current user. Swiping left asks before deleting it for good, and the toolbar menu
 * clears the whole trash. Each change edits trashLists.lists, hands that list to the adapter and
 * rewrites the preference, keeping memory, screen and storage in step. An adapter observer,
 * registered only between onResume and onPause, toggles the empty-state text.
 */
package top.shoppinglist.shared.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.SwipeActionCallback;
import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.adapters.GridAdapter;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.ShoppingList;
import top.shoppinglist.shared.model.json.ShoppingItemJson;
import top.shoppinglist.shared.model.json.ShoppingListCollectionJson;
import top.shoppinglist.shared.model.json.ShoppingListJson;

public class TrashFragment extends BaseListFragment {

    private Unbinder binding;

    @BindView(R.id.empty_view_text) TextView empty;
    @BindView(R.id.recycler_view)   RecyclerView recyclerView;
    @BindView(R.id.toolbar)         Toolbar toolbar;

    private RecyclerView.AdapterDataObserver        dataObserver;
    private GridAdapter             adapter;
    /**
     * Starts empty, built from null, and is replaced in onCreateView with the stored trash.
     */
    private ShoppingListCollectionJson trashLists = new ShoppingListCollectionJson(null);
    /**
     * Shared lists node and the current user's index of list ids; restoreList writes to both.
     */
    private final DatabaseReference listsRef = rootRef.child("lists");
    private final DatabaseReference userListsRef = rootRef.child("userLists").child(getUserId());

    /*
    Восстановление списка в корзине
     */
    private void restoreList(ShoppingListJson selectedList) {
        // Restores a trashed list as a brand-new list. Timestamps, name and color are copied over,
        // but it gets a new push key, and its participants map holds only the current user.
        long createdAt = selectedList.createdAt;
        long updatedAt = selectedList.updatedAt;
        String listName = selectedList.name;
        int colorKey = selectedList.colorKey;
        // Создадим новый список
        DatabaseReference restoredListRef = listsRef.push();
        // Добавим информацию о списке в userLists
        userListsRef.child(restoredListRef.getKey()).setValue(true);

        Map<String, Boolean> users = new HashMap<>();
        users.put(getUserId(), true); // Добавим текущего пользователя в участники

        Map<String, ShoppingItem> items = new HashMap<>();
        // Each item gets a push() key from the list reference, used only as a unique id inside the
        // items map. The item's fields, including bought and manualOrder, are copied unchanged.
        for (ShoppingItemJson item : selectedList.items) {
            ShoppingItem newItem = new ShoppingItem(
                    item.name, item.createdAt, item.updatedAt, item.quantity, item.measure,
                    item.category, item.bought, item.comment, item.manualOrder
            );
            items.put(restoredListRef.push().getKey(), newItem);
        }
        // Добавим список с товарами
        restoredListRef.setValue(new ShoppingList(listName, createdAt, updatedAt, items, colorKey, users));

        showToast(R.string.list_restored);

        // Удалим список из корзины и пересохраним ее
        trashLists.lists.remove(selectedList);
        // The adapter is given the same list object after the removal, and saveBin then writes the
        // shortened trash back to preferences.
        adapter.setItems(trashLists.lists);
        saveBin();
    }

    /*
    Удаление списка из корзины
     */
    private void confirmDelete(final int position) {
        // Asks before deleting the trashed list at the swiped position. Cancel calls
        // notifyItemChanged so the swiped-away card is drawn again in place. OK removes that
        // index, refreshes the adapter and saves the trash. The dialog is not cancelable, so one
        // of these two buttons always runs.
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.completely_delete)
            .setMessage(R.string.are_you_shure)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adapter.notifyItemChanged(position);
                    dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trashLists.lists.remove(position);
                    adapter.setItems(trashLists.lists);
                    saveBin();
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void updateEmptyState() {
        // Shows the empty text instead of the grid when the adapter has no items.
        if (adapter.getItemCount() == 0) {
            empty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else {
            empty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void clearBin() {
        // After confirmation the stored key is removed and the in-memory list cleared, so the next
        // onCreateView finds no bin_trash and starts empty.
        showConfirmDialog(R.string.clear_bin_trash, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPrefs().edit().remove("bin_trash").apply();
                trashLists.lists.clear();
                adapter.setItems(trashLists.lists);
                dialog.dismiss();
            }
        });
    }

    private void saveBin() {
        // Serialises the whole collection each time. This string is what onCreateView parses back.
        getPrefs().edit().putString("bin_trash", trashLists.toJSONString()).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set theme
        if (((MainActivity)getActivity()).isPro) {
            // Only for pro users, the status bar takes the primary dark color of AppTheme.
            AppUtils.setStatusBarColor(getActivity(), AppUtils.getPrimaryDarkColor(getActivity(), R.style.AppTheme));
        }

        View view = inflater.inflate(R.layout.fragment_bin_trash, container, false);
        binding = ButterKnife.bind(this, view);

        //noinspection ConstantConditions
        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        //noinspection ConstantConditions
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).getDrawerLayout().openDrawer(GravityCompat.START);
            }
        });
        toolbar.inflateMenu(R.menu.trash_toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                clearBin();
                return true;
            }
        });

        // Настроим список
        int spanCount;
        // Two columns in portrait, three in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 3;
        }
        else spanCount = 2;
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A tapped card is restored only after the confirm dialog's OK.
        adapter = new GridAdapter(new GridAdapter.OnGridItemClickListener() {
            @Override
            public void onGridItemClick(final ShoppingListJson list) {
                showConfirmDialog(R.string.restore_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreList(list);
                        dialog.dismiss();
                    }
                });
            }
        });
        // Only onChanged is overridden, so the empty state is refreshed on full data-set changes,
        // not on per-item notifications such as notifyItemChanged.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }
        };
        recyclerView.setAdapter(adapter);

        // Добавим поддержку свайпов
        SwipeActionCallback swipeActionCallback = new SwipeActionCallback(
                0, ItemTouchHelper.LEFT, getActivity(),
                R.drawable.ic_mode_edit_24dp, R.drawable.ic_cancel_24dp) {
            @Override
            public float getSwipeThreshold(final RecyclerView.ViewHolder viewHolder) {
                // A card counts as swiped once it has moved a fifth of its width.
                return .2f;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // The card is not removed here; confirmDelete decides whether it goes or is drawn
                // again.
                confirmDelete(position);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Reordering is refused, and the drag directions passed to the callback are 0.
                return false;
            }
        };

        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeActionCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Отображаем списки в корзине (при первой загрузке fragment)
        String trashString = getPrefs().getString("bin_trash", null);
        // When nothing is stored, null is passed to the collection constructor, the same way the
        // field's initial empty value is built.
        trashLists = new ShoppingListCollectionJson(trashString);
        adapter.setItems(trashLists.lists);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife-bound views once the view hierarchy is gone.
        binding.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The observer is attached only while resumed. onResume recomputes the empty state first,
        // because changes made while paused were not observed.
        adapter.unregisterAdapterDataObserver(dataObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEmptyState();
        adapter.registerAdapterDataObserver(dataObserver);
    }
}
