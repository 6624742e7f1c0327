/*
 * Sets up process-wide state when the app starts. It loads the custom typeface into a static field
 * that getTypeface reads, registers the Parse model subclasses, and initialises Parse with the
 * local datastore and server settings from string resources. It then links the device installation
 * to the signed-in user.
 */
package top.shoppinglist.shared;

import android.app.Application;
import android.graphics.Typeface;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.a.a.a.c;

import top.shoppinglist.shared.model.ListHelper;
import top.shoppinglist.shared.model.ListItem;
import top.shoppinglist.shared.model.ListMember;
import top.shoppinglist.shared.model.ShoppingList;

public class SharedShoppingListApplication extends Application {
    private static Typeface typeface;
    @Override
    public void onCreate() {
        super.onCreate();
        c.a(this, new com.a.a.a_2());
        typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Regular.ttf");
        // Subclasses are registered before Parse.initialize, the order Parse expects.
        ParseObject.registerSubclass(ShoppingList.class);
        ParseObject.registerSubclass(ListItem.class);
        ParseObject.registerSubclass(ListHelper.class);
        ParseObject.registerSubclass(ListMember.class);
        ParseObject.registerSubclass(AppVersion.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.app))
                .clientKey(getString(R.string.client))
                .enableLocalDataStore()
                .server(getString(R.string.server))
                .build());
        // New objects get an ACL with no public access, and passing true adds read and write
        // access for the current user.
        ParseACL.setDefaultACL(new ParseACL(), true);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (ParseUser.getCurrentUser() != null)
            installation.put("user", ParseUser.getCurrentUser());
        installation.saveInBackground();
    }

    public static Typeface getTypeface() {
        // Falls back to the normal default typeface when onCreate has not loaded the asset.
        if (typeface == null)
            typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        return typeface;
    }
}
