/*
 * Shows the settings fragment in the whole content area, only on a fresh start, because after a
 * recreation the framework restores the fragment itself.
 */
package top.shoppinglist.shared.activities;

import android.app.Activity;
import android.os.Bundle;

import top.shoppinglist.shared.fragments.PrefsFragment;

/**
 * Hosts the settings screen.
 */
public class PrefsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefsFragment()).commit();
        }
    }
}
