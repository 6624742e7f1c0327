/*
 * Converts a shopping item to and from a flat JSON object holding name, timestamps, quantity,
 * measure, bought flag and key. It can be built from a JSON string or from a ShoppingItem, whose
 * reference key becomes the key field. toJSONString writes the same seven fields back.
 */
package top.shoppinglist.shared.json;

import org.json.JSONException;
import org.json.JSONObject;

import top.shoppinglist.shared.model.ShoppingItem;

public class ItemData {

    public String name;
    public long createdAt;
    public long updatedAt;
    public String quantity;
    public String measure;
    public boolean bought;
    public String key;

    public ItemData(String jsonData) {
        try {
            JSONObject object = new JSONObject(jsonData);
            // The opt getters fill missing fields with defaults: an empty string for text, 0 for
            // times and false for bought.
            name = object.optString("name");
            createdAt = object.optLong("createdAt");
            updatedAt = object.optLong("updatedAt");
            quantity = object.optString("quantity");
            measure = object.optString("measure");
            bought = object.optBoolean("bought");
            key = object.optString("key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ItemData(ShoppingItem shoppingItem) {
        name = shoppingItem.getName();
        createdAt = shoppingItem.createdAt;
        updatedAt = shoppingItem.updatedAt;
        quantity = shoppingItem.quantity;
        measure = shoppingItem.measure;
        bought = shoppingItem.isBought();
        key = shoppingItem.reference.getKey();
    }

    public String toJSONString() {
        String result = null;
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("createdAt", createdAt);
            object.put("updatedAt", updatedAt);
            object.put("quantity", quantity);
            object.put("measure", measure);
            object.put("bought", bought);
            object.put("key", key);
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns null if building the object failed.
        return result;
    }

}
