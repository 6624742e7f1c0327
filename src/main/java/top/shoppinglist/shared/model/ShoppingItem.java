package top.shoppinglist.shared.model;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;

import top.shoppinglist.shared.AppUtils;

/**
 * An item of a shopping list (lists/listId/items/itemId).
 * <p>
 * Besides its own values the item stores three ordering keys, which the list screen and the widget
 * order the items by (orderByChild). Each starts with "0" for an item to buy and "1" for a bought
 * one, so bought items always come last:
 * <ul>
 * <li>orderByCategoryIndex: the category, a space, then the name (by category, then by name);</li>
 * <li>orderByNameIndex: the name;</li>
 * <li>manualOrderIndex: the manual order (zero-padded positions, see AppUtils.formatIndex).</li>
 * </ul>
 * Category and name are written as AppUtils.toKey keys (lower case, no spaces), so items group the
 * same way as the sticky headers, which compare categories and first letters in lower case. Keys
 * hold no spaces, so the space after the category sorts a category before any longer one that
 * starts with it.
 */
public class ShoppingItem {

    private String name;
    public long createdAt;
    public long updatedAt;
    public String quantity;
    public String measure;
    private String category;
    private boolean bought;
    public String comment;
    private String manualOrder;
    /**
     * Where the item was read from; set by the reader and never stored.
     */
    @Exclude
    public DatabaseReference reference;

    /**
     * Needed to read an item back from the database.
     */
    public ShoppingItem() {
    }

    public ShoppingItem(String name, long createdAt, long updatedAt, String quantity, String measure,
                        String category, boolean bought, String comment, String manualOrder) {
        this.name = name;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.quantity = quantity;
        this.measure = measure;
        this.category = category;
        this.bought = bought;
        this.comment = comment;
        this.manualOrder = manualOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isBought() {
        return bought;
    }

    /**
     * Changing bought, name, category or manualOrder changes the ordering keys, so the item must
     * be written again for the stored keys to follow.
     */
    public void setBought(boolean bought) {
        this.bought = bought;
    }

    public String getManualOrder() {
        return manualOrder;
    }

    public void setManualOrder(String manualOrder) {
        this.manualOrder = manualOrder;
    }

    /**
     * Example: category "Food", name "Milk", not bought gives "0food milk". "Fruit" sorts before
     * "Fruits" because the space comes before "s".
     */
    public String getOrderByCategoryIndex() {
        return boughtPrefix() + AppUtils.toKey(category) + " " + AppUtils.toKey(name);
    }

    public String getOrderByNameIndex() {
        return boughtPrefix() + AppUtils.toKey(name);
    }

    /**
     * Example: bought with manual order "003" gives "1003", after every key that starts with "0".
     */
    public String getManualOrderIndex() {
        return boughtPrefix() + manualOrder;
    }

    /**
     * "0" sorts before "1", which keeps bought items last in all three orders.
     */
    private String boughtPrefix() {
        return bought ? "1" : "0";
    }
}
