/*
 * Keeps a lightweight index of lists as name and key pairs, one map per list, that round-trips
 * through a JSON array. It can be parsed from a JSON string or built from ShoppingList models.
 * toJSONString writes each map back as an object.
 */
package top.shoppinglist.shared.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.shoppinglist.shared.model.ShoppingList;

public class ListIndex {

    public final List<HashMap<String, String>> lists;

    public ListIndex(String json) {
        lists = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject object = array.optJSONObject(i);
                map.put("name", object.optString("name"));
                map.put("key", object.optString("key"));
                lists.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ListIndex(List<ShoppingList> lists) {
        this.lists = new ArrayList<>();
        for (ShoppingList shoppingList : lists) {
            HashMap<String, String> map = new HashMap<>();
            map.put("name", shoppingList.name);
            map.put("key", shoppingList.reference.getKey());
            this.lists.add(map);
        }
    }

    public String toJSONString() {
        JSONArray array = new JSONArray();
        for (HashMap<String, String> map : lists) {
            // Each map becomes one object with name and key fields, kept in list order.
            array.put(new JSONObject(map));
        }
        return array.toString();
    }

}
