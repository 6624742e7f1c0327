package top.shoppinglist.shared.model;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;

/**
 * A product of the user's goods dictionary (userGoods). A product with an empty name only carries
 * a category.
 */
public class Product {

    public String name;
    public String category;
    /**
     * Where the product was read from; set by the reader and never stored.
     */
    @Exclude
    public DatabaseReference reference;

    /**
     * Needed to read a product back from the database.
     */
    public Product() {
    }

    /**
     * The category only is given for a product with an empty name.
     */
    public Product(String name, String category) {
        this.name = name;
        this.category = category;
    }
}
