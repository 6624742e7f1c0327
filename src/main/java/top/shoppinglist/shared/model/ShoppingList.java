package top.shoppinglist.shared.model;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A shopping list (lists/listId): its items by item id and its members (user id to true).
 */
public class ShoppingList {

    public String name;
    public long createdAt;
    public long updatedAt;
    public Map<String, ShoppingItem> items;
    public int colorKey;
    public Map<String, Boolean> users;
    /**
     * Where the list was read from; set by the reader and never stored.
     */
    @Exclude
    public DatabaseReference reference;

    /**
     * Needed to read a list back from the database.
     */
    public ShoppingList() {
    }

    public ShoppingList(String name, long createdAt, long updatedAt, Map<String, ShoppingItem> items,
                        int colorKey, Map<String, Boolean> users) {
        this.name = name;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.items = items;
        this.colorKey = colorKey;
        this.users = users;
    }

    /**
     * The items in the order the list screen shows them for the sort mode (0 by category, 1 by
     * name, 2 manual order, others by category): by the item's ordering key, then by item id, as
     * orderByChild orders them. A list without items gives an empty list.
     */
    public List<ShoppingItem> getSortedItems(final int sortMode) {
        List<Map.Entry<String, ShoppingItem>> entries = new ArrayList<>();
        // items is null when the list has no items stored.
        if (items != null) {
            entries.addAll(items.entrySet());
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, ShoppingItem>>() {
            @Override
            public int compare(Map.Entry<String, ShoppingItem> lhs, Map.Entry<String, ShoppingItem> rhs) {
                // Plain string comparison of the ordering keys of the chosen sort mode.
                int res = orderIndex(lhs.getValue(), sortMode).compareTo(orderIndex(rhs.getValue(), sortMode));
                // Ties, such as two items with the same name, fall back to the item id, so equal
                // keys still give one fixed order.
                return res != 0 ? res : lhs.getKey().compareTo(rhs.getKey());
            }
        });
        List<ShoppingItem> sortedItems = new ArrayList<>();
        for (Map.Entry<String, ShoppingItem> entry : entries) {
            sortedItems.add(entry.getValue());
        }
        return sortedItems;
    }

    private static String orderIndex(ShoppingItem item, int sortMode) {
        switch (sortMode) {
            case 1:
                return item.getOrderByNameIndex();
            case 2:
                return item.getManualOrderIndex();
            // Mode 0 and any unknown mode.
            default:
                return item.getOrderByCategoryIndex();
        }
    }
}
