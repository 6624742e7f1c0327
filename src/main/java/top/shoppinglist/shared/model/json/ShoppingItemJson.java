/*
 * Converts a shopping item to and from a flat JSON object with the same nine values, so an item
 * can be written into a preference string and rebuilt from it later. One constructor parses a JSON
 * string and the other copies from a ShoppingItem. toJSONString writes the fields back under the
 * same keys the parser reads, so a round trip gives the same values.
 */
package top.shoppinglist.shared.model.json;

import org.json.JSONException;
import org.json.JSONObject;

import top.shoppinglist.shared.model.ShoppingItem;

/**
 * JSON form of a shopping item in the trash, with every value needed to restore it; missing
 * fields read as empty strings, zero or false.
 */
public class ShoppingItemJson {

    public String name;
    public long createdAt;
    public long updatedAt;
    public String quantity;
    public String measure;
    public String category;
    public boolean bought;
    public String comment;
    public String manualOrder;

    public ShoppingItemJson(String jsonData) {
        // If the string is not a JSON object, the error is only logged and every field keeps its
        // Java default: null strings, zero times and false.
        try {
            JSONObject object = new JSONObject(jsonData);
            name = object.optString("name");
            // optLong also accepts a number stored as a string, so "1500" reads as 1500; a value
            // it cannot read gives 0.
            createdAt = object.optLong("createdAt");
            updatedAt = object.optLong("updatedAt");
            quantity = object.optString("quantity");
            measure = object.optString("measure");
            category = object.optString("category");
            bought = object.optBoolean("bought");
            comment = object.optString("comment");
            manualOrder = object.optString("manualOrder");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ShoppingItemJson(ShoppingItem shoppingItem) {
        // Name, category, bought and manual order are read through ShoppingItem's accessors
        // because those fields are private there; the other values are public fields.
        name = shoppingItem.getName();
        createdAt = shoppingItem.createdAt;
        updatedAt = shoppingItem.updatedAt;
        quantity = shoppingItem.quantity;
        measure = shoppingItem.measure;
        category = shoppingItem.getCategory();
        bought = shoppingItem.isBought();
        comment = shoppingItem.comment;
        manualOrder = shoppingItem.getManualOrder();
    }

    /**
     * Returns null if building the object fails. A null value is left out and reads back as an
     * empty string.
     */
    public String toJSONString() {
        String result = null;
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            // The timestamps are stored as JSON numbers, so the parser's optLong reads them back
            // unchanged.
            object.put("createdAt", createdAt);
            object.put("updatedAt", updatedAt);
            object.put("quantity", quantity);
            object.put("measure", measure);
            object.put("category", category);
            object.put("bought", bought);
            object.put("comment", comment);
            object.put("manualOrder", manualOrder);
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
