/*
 * Hosts the app's screens in one fragment container behind a navigation drawer. onCreate reads
 * whether the app is pro, records the OneSignal player id when it arrives, makes sure some
 * Firebase user exists, wires the drawer menu to screen switches and to log-in and log-out, and
 * then picks the first screen: either a list named by the launching intent or the all-lists grid.
 * Every screen switch goes through showFragment. A change of user refreshes the drawer and returns
 * to the grid. onResume applies the orientation preference, and onStop saves the time the app was
 * left.
 */
package top.shoppinglist.shared.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.onesignal.OneSignal;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.fragments.AllListsFragment;
import top.shoppinglist.shared.fragments.GoodsFragment;
import top.shoppinglist.shared.fragments.ListFragment;
import top.shoppinglist.shared.fragments.TrashFragment;

/**
 * The app's start: a drawer around the screen fragments. Signs in anonymously when nobody is
 * signed in, before any fragment reads the user.
 */
public class MainActivity extends AppCompatActivity {

    /** This installation's OneSignal player id. */
    public String installationId;
    public boolean isPro;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPro = AppUtils.isInstalledFromStore(this);
        // The id comes back through a callback, so installationId stays null until OneSignal calls
        // it, and any reader has to allow for that.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                installationId = userId;
            }
        });
        // This runs only when nobody is signed in, so a user who is already signed in, by e-mail
        // or anonymously, is kept from one launch to the next.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            FirebaseAuth.getInstance().signInAnonymously();
        }
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The drawer is closed before the switch so the new screen is not left hidden
                // behind it.
                drawerLayout.closeDrawer(GravityCompat.START);
                switch (item.getItemId()) {
                    case R.id.lists:
                        showFragment(new AllListsFragment());
                        break;
                    case R.id.user_dict:
                        showFragment(new GoodsFragment());
                        break;
                    case R.id.trash:
                        showFragment(new TrashFragment());
                        break;
                    // This one item toggles. An anonymous user is asked for an e-mail. A signed-in
                    // user is signed out and replaced at once by a new anonymous user, and is then
                    // sent back to the grid.
                    case R.id.log_in_log_out:
                        if (FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                            startLogin();
                        } else {
                            FirebaseAuth.getInstance().signOut();
                            FirebaseAuth.getInstance().signInAnonymously();
                            onUserChanged();
                        }
                        break;
                }
                // Returning true marks the item as handled, so the drawer shows it as selected.
                return true;
            }
        });
        updateDrawer();

        // This runs only on a fresh start. After a recreation the fragment manager restores the
        // screen that was shown, and showing a new one here would replace it.
        if (savedInstanceState == null) {
            String listId = getIntent().getStringExtra("list_id_extra");
            // The value "no_list_id" is treated like a missing extra, so both open the all-lists
            // grid.
            if (listId == null || listId.equals("no_list_id")) {
                showFragment(new AllListsFragment());
            } else {
                ListFragment listFragment = new ListFragment();
                Bundle args = new Bundle();
                args.putString("list_id_extra", listId);
                // The list id is passed on under the same key, together with a flag saying the
                // list came from the launching intent.
                args.putBoolean("shown_from_intent_extra", true);
                listFragment.setArguments(args);
                showFragment(listFragment);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference is read on every resume, so a change made on the settings screen takes
        // effect on return. Any value other than the three named ones, including the "default"
        // default, leaves the orientation to the system.
        switch (getPrefs().getString("orientation", "default")) {
            case "sensor":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Items changed after this moment get the new-item badge.
        getPrefs().edit().putLong("last_time_stamp", System.currentTimeMillis()).apply();
    }

    public void showFragment(Fragment fragment) {
        // Every back-stack entry is popped first, so Back from the new fragment does not walk back
        // through the screens that were stacked before it.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commit();
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Asks for an e-mail and signs in with it.
     */
    public void startLogin() {
        // The view is inflated with a null parent because the dialog supplies its own container.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_input_text, null, false);
        final EditText input = (EditText) view.findViewById(R.id.input);
        new AlertDialog.Builder(this)
                .setTitle(R.string.log_in)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input is trimmed so that blank input counts as empty and the dialog
                        // does nothing.
                        String email = input.getText().toString().trim();
                        if (!email.isEmpty()) {
                            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "");
                            onUserChanged();
                        }
                    }
                }).show();
    }

    /**
     * Called after each log-in and log-out, so the drawer matches the new user and the grid is
     * shown again for that user.
     */
    private void onUserChanged() {
        updateDrawer();
        showFragment(new AllListsFragment());
    }

    private void updateDrawer() {
        // For an anonymous user the header shows no e-mail and the item reads Log in; for any
        // other user it shows the e-mail and the item reads Log out.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.email))
                .setText(user.isAnonymous() ? "" : user.getEmail());
        navigationView.getMenu().findItem(R.id.log_in_log_out)
                .setTitle(user.isAnonymous() ? R.string.log_in : R.string.log_out);
    }

    /**
     * These are the default preferences, which hold the orientation setting and the last-visit
     * time stamp.
     */
    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
