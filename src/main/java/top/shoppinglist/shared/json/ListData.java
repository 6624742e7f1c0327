/*
 * Converts a shopping list and its items to and from one JSON object, nesting each item as an
 * ItemData object inside an items array. When built from the model, the shared flag is derived
 * from the list's users; when parsed, it is read directly.
 */
package top.shoppinglist.shared.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.shoppinglist.shared.model.ShoppingList;

public class ListData {

    public String name;
    public int colorKey;
    private long updatedAt;
    public String key;
    public boolean isShared;
    public ArrayList<ItemData> items;

    public ListData(String jsonData) {
        try {
            JSONObject object = new JSONObject(jsonData);
            name = object.optString("name");
            colorKey = object.optInt("colorKey");
            updatedAt = object.optLong("updatedAt");
            key = object.optString("key");
            isShared = object.optBoolean("isShared");
            items = new ArrayList<>();
            JSONArray itemsArray = object.optJSONArray("items");
            for (int i = 0; i < itemsArray.length(); i++) {
                // Each element is turned back into a string and reparsed by ItemData, so items
                // follow the same defaulting rules.
                items.add(new ItemData(itemsArray.get(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ListData(ShoppingList shoppingList, ArrayList<ItemData> items) {
        name = shoppingList.name;
        colorKey = shoppingList.colorKey;
        updatedAt = shoppingList.updatedAt;
        // With no reference the key stays null, and put with a null value then leaves key out of
        // the JSON.
        if (shoppingList.reference != null) {
            key = shoppingList.reference.getKey();
        }
        // A list with more than one user is shared
        isShared = shoppingList.users.entrySet().size() > 1;
        this.items = items;
    }

    public String toJSONString() {
        String result = null;
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("colorKey", colorKey);
            object.put("updatedAt", updatedAt);
            object.put("key", key);
            object.put("isShared", isShared);
            JSONArray itemsArray = new JSONArray();
            for (ItemData item : items) {
                // Each item is serialised and then reparsed into a JSONObject, so it nests as an
                // object rather than as a quoted string.
                itemsArray.put(new JSONObject(item.toJSONString()));
            }
            object.put("items", itemsArray);
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
