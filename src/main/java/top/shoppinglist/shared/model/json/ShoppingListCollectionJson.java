package top.shoppinglist.shared.model.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trash: the deleted lists, newest first, kept as one JSON array string (prefs key
 * bin_trash).
 */
public class ShoppingListCollectionJson {

    public final List<ShoppingListJson> lists = new ArrayList<>();

    /**
     * A null string (nothing saved yet) gives an empty trash. Parse errors are only logged, so the
     * lists read before the failure are kept.
     */
    public ShoppingListCollectionJson(String jsonData) {
        // Nothing saved yet; the trash stays empty.
        if (jsonData == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(jsonData);
            for (int i = 0; i < array.length(); i++) {
                // Each element is turned back into text and parsed by ShoppingListJson; an element
                // that is not an object gives a list with no name and no items.
                lists.add(new ShoppingListJson(array.get(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if building the array fails.
     */
    public String toJSONString() {
        // Stays null if any list fails to build; an empty trash gives "[]".
        String result = null;
        try {
            JSONArray array = new JSONArray();
            for (ShoppingListJson list : lists) {
                // Each list goes in as a nested object, not as a string, so the constructor can
                // read it back.
                array.put(new JSONObject(list.toJSONString()));
            }
            result = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
