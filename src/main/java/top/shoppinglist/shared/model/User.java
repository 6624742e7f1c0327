package top.shoppinglist.shared.model;

import com.google.firebase.database.Exclude;

import java.util.Map;

/**
 * A user record (users/uid): the user's name and e-mail, the OneSignal player ids of the user's
 * installations and the ids of the user's contacts (both as id to true).
 */
public class User {

    public String email;
    public String name;
    public Map<String, Boolean> installations;
    public Map<String, Boolean> contacts;
    public int colorKey;
    /**
     * The user's id, the key of the record; set by the reader and never stored.
     */
    @Exclude
    public String key;

    /**
     * Needed to read a user back from the database.
     */
    public User() {
    }

    /**
     * contacts is left null here.
     */
    public User(String email, String name, Map<String, Boolean> installations, int colorKey) {
        this.email = email;
        this.name = name;
        this.installations = installations;
        this.colorKey = colorKey;
    }

    /**
     * Users with the same key are the same user, so a user read again is found among the users
     * read before. Users without a key equal only themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User other = (User) o;
        // Two keyless users are never equal, even with the same values.
        return key != null && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        // Matches equals; the key must be set before a user goes into a hash set or map, or it
        // will not be found there again.
        return key == null ? 0 : key.hashCode();
    }
}
