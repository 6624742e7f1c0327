/*
 * Checks the shopping data layer against a Firebase tree that is reset before every test. Each
 * test starts from one shared list of four items, written by setUp. The data is then read back
 * three ways: through child-ordered queries, through the JSON forms ListData, ListIndex and
 * ShoppingListJson, and through AppUtils.sortByKeyOrder. The expected orders encode the rule that
 * the stored index fields carry: bought items come after every unbought one, whatever their
 * category, name or manual order.
 */
package top.shoppinglist.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.shoppinglist.shared.json.ItemData;
import top.shoppinglist.shared.json.ListData;
import top.shoppinglist.shared.json.ListIndex;
import top.shoppinglist.shared.model.ShoppingItem;
import top.shoppinglist.shared.model.ShoppingList;
import top.shoppinglist.shared.model.json.ShoppingListCollectionJson;
import top.shoppinglist.shared.model.json.ShoppingListJson;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The list pushed under "lists" in setUp; its push key differs per run, so tests read it from
     * here rather than hard-coding it.
     */
    private DatabaseReference listRef;
    /**
     * The list's "items" child, which every item query reads.
     */
    private DatabaseReference itemsRef;

    @Before
    public void setUp() {
        // Reset first so each test sees only the list written below.
        TestData.reset();
        listRef = TestData.root().child("lists").push();
        // Two member ids make the list count as shared, which the round-trip test checks through
        // data.isShared.
        Map<String, Boolean> users = new HashMap<>();
        users.put("u1", true);
        users.put("u2", true);
        listRef.setValue(new ShoppingList("Weekend", 100, 200, null, 3, users));
        itemsRef = listRef.child("items");
        // The manual orders disagree with both category and name order, and Apples is bought with
        // the lowest manual order "000", so each query below shows a different ordering rule.
        addItem("Milk", "Dairy", false, "002");
        addItem("Apples", "Fruit", true, "000");
        addItem("Cheese", "Dairy", false, "001");
        addItem("Bread", "Bakery", false, "003");
    }

    private void addItem(String name, String category, boolean bought, String manualOrder) {
        // Every item gets the same quantity "1" and measure "kg", so only name, category, bought
        // flag and manual order differ.
        itemsRef.push().setValue(new ShoppingItem(name, 1, 2, "1", "kg", category, bought, "", manualOrder));
    }

    /**
     * Returns item names in the order the database gives for orderByChild(key); the index fields
     * are written from ShoppingItem, so this checks what it stores.
     */
    private List<String> namesOrderedBy(String key) {
        List<String> names = new ArrayList<>();
        for (DataSnapshot item : TestData.read(itemsRef.orderByChild(key)).getChildren()) {
            names.add(item.getValue(ShoppingItem.class).getName());
        }
        return names;
    }

    @Test
    public void sortByKeyOrderKeepsTheOrderAndPutsUnorderedListsFirst() {
        Map<String, ShoppingList> lists = new HashMap<>();
        for (String key : Arrays.asList("a", "b", "c")) {
            lists.put(key, new ShoppingList(key, 0, 0, null, 0, null));
        }
        // Worked example: keys a, b, c ordered by [c, gone, a] give b first (absent from the
        // order), then c and a; "gone" has no list and is skipped.
        List<ShoppingList> sorted = AppUtils.sortByKeyOrder(lists, new ArrayList<>(Arrays.asList("c", "gone", "a")));
        assertEquals(Arrays.asList("b", "c", "a"), Arrays.asList(sorted.get(0).name, sorted.get(1).name, sorted.get(2).name));
        // The input map must keep all three entries.
        assertEquals(3, lists.size());
    }

    @Test
    public void itemsComeInTheStickyHeaderOrderWithBoughtLast() {
        // Category order puts Bakery's Bread first, then Dairy's Cheese and Milk, with bought
        // Apples last. Name order happens to match. Manual order gives Cheese 001, Milk 002, Bread
        // 003, and Apples last despite its "000".
        assertEquals(Arrays.asList("Bread", "Cheese", "Milk", "Apples"), namesOrderedBy("orderByCategoryIndex"));
        assertEquals(Arrays.asList("Bread", "Cheese", "Milk", "Apples"), namesOrderedBy("orderByNameIndex"));
        assertEquals(Arrays.asList("Cheese", "Milk", "Bread", "Apples"), namesOrderedBy("manualOrderIndex"));
    }

    @Test
    public void listAndItemsRoundTripThroughTheirJson() {
        DataSnapshot listSnapshot = TestData.read(listRef);
        ShoppingList list = listSnapshot.getValue(ShoppingList.class);
        // reference is set from the snapshot because the JSON key is taken from it.
        list.reference = listSnapshot.getRef();
        assertEquals(4, list.items.size());

        ArrayList<ItemData> items = new ArrayList<>();
        // Items are read in name order, so index 3 is bought Apples, and the parsed ListData is
        // expected to keep that position.
        for (DataSnapshot itemSnapshot : TestData.read(itemsRef.orderByChild("orderByNameIndex")).getChildren()) {
            ShoppingItem item = itemSnapshot.getValue(ShoppingItem.class);
            item.reference = itemSnapshot.getRef();
            items.add(new ItemData(item));
        }
        // Serialises and parses again, so the asserts check what survives the string form.
        ListData data = new ListData(new ListData(list, items).toJSONString());
        assertEquals("Weekend", data.name);
        assertEquals(3, data.colorKey);
        assertEquals(list.reference.getKey(), data.key);
        assertTrue(data.isShared);
        assertEquals(4, data.items.size());
        ItemData apples = data.items.get(3);
        assertEquals("Apples", apples.name);
        assertTrue(apples.bought);
        assertEquals("kg", apples.measure);
        assertEquals(items.get(3).key, apples.key);

        // The same round trip for the index, whose entries are maps keyed by "name" and "key".
        ListIndex index = new ListIndex(new ListIndex(Arrays.asList(list)).toJSONString());
        assertEquals(1, index.lists.size());
        assertEquals("Weekend", index.lists.get(0).get("name"));
        assertEquals(list.reference.getKey(), index.lists.get(0).get("key"));
    }

    @Test
    public void trashCollectionRoundTripsThroughItsString() {
        ShoppingList list = TestData.read(listRef).getValue(ShoppingList.class);
        // A null string yields an empty collection rather than failing.
        ShoppingListCollectionJson trash = new ShoppingListCollectionJson(null);
        assertTrue(trash.lists.isEmpty());
        trash.lists.add(new ShoppingListJson(list, 0));
        ShoppingListCollectionJson read = new ShoppingListCollectionJson(trash.toJSONString());
        assertEquals(1, read.lists.size());
        ShoppingListJson restored = read.lists.get(0);
        assertEquals("Weekend", restored.name);
        assertEquals(100, restored.createdAt);
        assertEquals(3, restored.colorKey);
        // The restored items follow the sticky-header order: Bread first, bought Apples last.
        assertEquals("Bread", restored.items.get(0).name);
        assertEquals("Apples", restored.items.get(3).name);
        assertTrue(restored.items.get(3).bought);
        assertFalse(restored.items.get(0).bought);
    }
}
