/*
 * Stand-in for android.support.v7.preference.PreferenceManager: preference-v7 is not served by any
 * package registry, and the app only reads the default shared preferences through it, which this
 * hands on to the platform's android.preference.PreferenceManager.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
