package top.shoppinglist.shared.model.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.ShoppingList;

/**
 * JSON form of a deleted list in the trash: its name, colour, timestamps and items, the items in
 * the order the list cards show them.
 */
public class ShoppingListJson {

    public String name;
    public int colorKey;
    public long createdAt;
    public long updatedAt;
    /**
     * Starts empty so a failed parse or a list without items still gives a usable list.
     */
    public ArrayList<ShoppingItemJson> items = new ArrayList<>();

    public ShoppingListJson(String jsonData) {
        try {
            JSONObject object = new JSONObject(jsonData);
            name = object.optString("name");
            colorKey = object.optInt("colorKey");
            createdAt = object.optLong("createdAt");
            updatedAt = object.optLong("updatedAt");
            // Null when "items" is missing or not an array; the list then has no items.
            JSONArray itemsArray = object.optJSONArray("items");
            if (itemsArray != null) {
                for (int i = 0; i < itemsArray.length(); i++) {
                    // Each element is parsed again from its text; an element that is not an object
                    // gives an item with null fields.
                    items.add(new ShoppingItemJson(itemsArray.get(i).toString()));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The items are taken in the order of the given sort mode (see ShoppingList.getSortedItems).
     */
    public ShoppingListJson(ShoppingList shoppingList, int sortMode) {
        name = shoppingList.name;
        colorKey = shoppingList.colorKey;
        createdAt = shoppingList.createdAt;
        updatedAt = shoppingList.updatedAt;
        // A list with no items gives no entries here.
        for (ShoppingItem item : shoppingList.getSortedItems(sortMode)) {
            items.add(new ShoppingItemJson(item));
        }
    }

    /**
     * Returns null if building the object fails.
     */
    public String toJSONString() {
        String result = null;
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("colorKey", colorKey);
            object.put("createdAt", createdAt);
            object.put("updatedAt", updatedAt);
            JSONArray itemsArray = new JSONArray();
            for (ShoppingItemJson item : items) {
                // Items are nested as objects, matching what the reading constructor expects.
                itemsArray.put(new JSONObject(item.toJSONString()));
            }
            // Always written, as an empty array when there are no items.
            object.put("items", itemsArray);
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
