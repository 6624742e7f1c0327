/*
 * Runs the app's main screen. At start it chooses a full or an ad layout, shows one fragment at a
 * time in fragment_container from a navigation drawer, and handles sign-in, sign-out and data
 * loading through Parse. Shared data lives in a DataFragment found by the tag data_fragment.
 * loadFromCache fills it from the local pins list_cache, users_cache, my_items_cache and
 * templates_cache, and for a signed-in user refreshes them from queries without fromPin;
 * syncWithServer replaces the cached lists. pinObject and unpinObject store or drop objects
 * locally and, when signed in, remotely. The edit dialogs report their results as event objects
 * handed to b.a.a.c.a().e.
 */
package top.shoppinglist.shared;

import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.ad;
import android.support.v4.app.r;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.c;
import android.support.v7.a.d;
import android.support.v7.a.o;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.ui.ParseLoginBuilder;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import top.shoppinglist.shared.adapters.CategoryAdapter;
import top.shoppinglist.shared.adapters.MeasureAdapter;
import top.shoppinglist.shared.models.ListHelper;
import top.shoppinglist.shared.models.ListItem;
import top.shoppinglist.shared.models.ListMember;
import top.shoppinglist.shared.models.ShoppingList;
import top.shoppinglist.shared.fragments.DataFragment;
import top.shoppinglist.shared.fragments.ListDetailFragment;
import top.shoppinglist.shared.fragments.ListFragment;
import top.shoppinglist.shared.fragments.TemplateFragment;
import top.shoppinglist.shared.fragments.UserDictFragment;

/**
 * Registers itself for default-preference changes at the end of onCreate and unregisters in
 * onDestroy; it also receives every drawer item selection.
 */
public class MainActivity extends d implements SharedPreferences.OnSharedPreferenceChangeListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set only by showAdLayout, so it stays null in the full layout. Every lifecycle call on it is
     * null-guarded for that reason.
     */
    private AdView adView;

    /**
     * Assigned in onCreate from getSupportFragmentManager. Every method here that changes
     * fragments or uses the data_fragment tag needs onCreate to have run first.
     */
    private r fragmentManager;
    /**
     * Shown during sign-out and kept in a field so that the last logout callback and onDestroy can
     * dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by pinObject when a ShoppingList is pinned. onPause then refreshes widgets and
     * notifications once and clears the flag, so many edits cost one refresh.
     */
    private boolean listChanged = false;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Holds the lists, templates, item dictionary, user and license flag. refreshDataFragment
     * swaps in a new instance, so read this field each time instead of keeping an older reference.
     */
    public DataFragment dataFragment;

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        // Dismissing here stops a progress dialog left up by a pending sign-out from outliving the
        // activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Pairs with the registration at the end of onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView !=  null) {
            adView.pause();
        }

        if (listChanged) {
            // Only ShoppingList pins defer to this point. unpinObject and syncWithServer call
            // these two AppUtils methods directly.
            AppUtils.updateWidgets(MainActivity.this);
            AppUtils.updateNotifications(MainActivity.this);

            listChanged = false;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The license key comes from a string resource and is judged by AppUtils.verifyLicense.
        String base64EncodedPublicKey = getString(R.string.pack);

        // A passing license gives activity_main. Otherwise showAdLayout loads the ad layout and
        // starts an ad request. The else branch reuses the stored licensed flag instead of
        // checking again.
        if (dataFragment == null) {
            if (AppUtils.verifyLicense(base64EncodedPublicKey, MainActivity.this)) {
                //full version
                setContentView(R.layout.activity_main);
            }
            else {
                //ad version
                showAdLayout();
            }
        }
        else {
            if (dataFragment.licensed) {
                //full version
                setContentView(R.layout.activity_main);
            }
            else {
                //ad version
                showAdLayout();
            }
        }

        // Reads the stored orientation. The listener registered at the end of onCreate reapplies
        // it on later changes.
        applyOrientationPreference();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        assert navigationView != null;

        navigationView.setNavigationItemSelectedListener(this);

        fragmentManager = getSupportFragmentManager();

        // A fragment already in fragment_container is reused below. If dataFragment comes back
        // null, a new DataFragment is made.
        Fragment listsFragmentCompat = fragmentManager.a(R.id.fragment_container);
        dataFragment = (DataFragment) fragmentManager.a("data_fragment");

        if (dataFragment == null) {
            dataFragment = new DataFragment();
            fragmentManager.a().a(dataFragment, "data_fragment").b();

            // When a new DataFragment is made, verifyLicense runs a second time: once for the
            // layout and once for the stored flag read by updateNavigationHeader.
            dataFragment.licensed = AppUtils.verifyLicense(base64EncodedPublicKey, MainActivity.this);
        }

        if (listsFragmentCompat == null) {
            // With a localId extra, that single list opens in a ListDetailFragment, and the id is
            // passed on as a fragment argument under the same key. Without it, the ListFragment
            // overview is shown.
            if (!getIntent().hasExtra("localId")) {
                //no list requested: show all lists
                listsFragmentCompat = new ListFragment();
            } else {
                //open the requested list
                listsFragmentCompat = new ListDetailFragment();

                Bundle args = new Bundle();
                args.putString("localId", getIntent().getStringExtra("localId"));
                listsFragmentCompat.setArguments(args);
            }
        }

        fragmentManager.a().b(R.id.fragment_container, listsFragmentCompat).a();

        // Reads navigationView and dataFragment.licensed, so it must come after both are assigned
        // above.
        updateNavigationHeader();

        // The version check is skipped once updateChecked is true. It is set only when the
        // reported latest version string equals the installed one.
        if (!dataFragment.updateChecked) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // Defaults to 0, so with nothing stored, any current time is later and the check runs.
            // For example, a stored value one hour ahead of now skips the check until that hour
            // has passed.
            long timeToRemindToUpdate = sharedPref.getLong("time_to_remind_to_update", 0);

            if (timeToRemindToUpdate < Calendar.getInstance().getTimeInMillis()) {
                AppVersion.query().getFirstInBackground(new GetCallback<AppVersion>() {
                    public void done(AppVersion latestAppVersion, ParseException e) {
                        // latestAppVersion is only dereferenced when e is null. isNewer filters
                        // first, then equal version strings mark the check as done without a
                        // notification.
                        if (e == null && latestAppVersion.isNewer()) {
                            try {
                                String currentVersion = AppUtils.getAppVersion(MainActivity.this);
                                String latestVersion = latestAppVersion.getVersion();

                                if (!currentVersion.equals(latestVersion)) {
                                    // The message shown is taken from the getMessages map by the
                                    // key AppUtils.getLanguage returns. getRemindDelay travels on
                                    // as the remind-later offset.
                                    showUpdateNotification(latestVersion, latestAppVersion.getUrl(), (String) latestAppVersion.getMessages().get(AppUtils.getLanguage()), latestAppVersion.getRemindDelay());
                                } else {
                                    dataFragment.updateChecked = true;
                                }
                            }
                            catch (PackageManager.NameNotFoundException e1) {
                                // A NameNotFoundException while reading the installed version is
                                // only logged, and updateChecked stays false.
                                e1.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        // Registered last, after the first orientation apply, so it only reacts to later changes.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).registerOnSharedPreferenceChangeListener(MainActivity.this);
    }

    private void applyOrientationPreference() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // A missing key and any unknown value both end at SCREEN_ORIENTATION_UNSPECIFIED. For
        // example, "sensor" maps to SCREEN_ORIENTATION_SENSOR, while "tilted" falls to the default
        // case.
        String orientation = sharedPref.getString("orientation", "default");

        switch (orientation) {
            case "default":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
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
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the orientation key matters here; every other preference change is ignored.
        if (key.equals("orientation")) {
            applyOrientationPreference();
        }
    }

    private void showAdLayout() {
        setContentView(R.layout.activity_main_ad);
        // 0xFF000000 is opaque black in ARGB, so the ad layout gets a black status bar.
        AppUtils.setStatusBarColor(MainActivity.this, 0xFF000000);

        adView = (AdView) findViewById(R.id.adView);
        // The ad request uses default options and is loaded as soon as the view is found.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void showUpdateNotification(String version, String url, String message, long remindTimeOffset) {
        // Tapping the notification opens the release url with whatever handles ACTION_VIEW. The
        // action button starts RemindLaterIntentService with the delay as extra remindTimeOffset.
        Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PendingIntent updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);

        Intent remindIntent = new Intent(this, RemindLaterIntentService.class);
        remindIntent.putExtra("remindTimeOffset", remindTimeOffset);
        // Both PendingIntents use request code 0 and no flags, so if a matching PendingIntent
        // already exists, it is returned with its earlier extras.
        PendingIntent remindPendingIntent =PendingIntent.getService(this, 0, remindIntent, 0);

        o.a_2 builder = new o.a_2(this);
        builder.a(R.mipmap.ic_stat_action_info_outline)
                .a(getString(R.string.app_name) + " " + version)
                .b(getString(R.string.new_version_available))
                .a(true)
                .a(updatePendingIntent)
                .a(R.mipmap.ic_stat_social_notifications_off, getString(R.string.remind_me_later), remindPendingIntent)
                .a(new ad.c().a(message));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed at 1, so a later notice replaces one still showing.
        notificationManager.notify(1, builder.a());
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = fragmentManager.a(R.id.fragment_container);

        // Only the tags list_fragment and template_fragment are intercepted, each going back to a
        // fresh ListFragment or TemplateFragment instead of leaving. A null tag or any other tag
        // takes normal back handling.
        if (fragment.getTag() == null) {
            super.onBackPressed();
        }
        else {
            switch (fragment.getTag()) {
                case "list_fragment":
                    fragmentManager.a().a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).b(R.id.fragment_container, new ListFragment()).a();
                    break;
                case "template_fragment":
                    fragmentManager.a().a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).b(R.id.fragment_container, new TemplateFragment()).a();
                    break;
                default:
                    super.onBackPressed();
                    break;
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Returns true for the handled ids and false for anything else. The three screen items
        // also mark themselves checked in the drawer.
        switch (menuItem.getItemId()) {

            case R.id.lists:
                fragmentManager.a().a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).b(R.id.fragment_container, new ListFragment()).a();
                menuItem.setChecked(true);
                drawerLayout.f(Gravity.START);

                return true;

            case R.id.templates:
                fragmentManager.a().a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).b(R.id.fragment_container, new TemplateFragment()).a();
                menuItem.setChecked(true);
                drawerLayout.f(Gravity.START);

                return true;

            case R.id.user_dict:
                fragmentManager.a().a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).b(R.id.fragment_container, new UserDictFragment()).a();
                menuItem.setChecked(true);
                drawerLayout.f(Gravity.START);

                return true;

            case R.id.log_in_log_out:
                // The item toggles. With a current ParseUser, it asks for confirmation and signs
                // out; without one, it starts the login screen.
                if (ParseUser.getCurrentUser() != null) {
                    //LOG OUT
                    new c.a_2(this)
                            .b(getString(R.string.log_out_warning))
                            .b(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .a(getString(R.string.log_out), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Fixes the current orientation so that rotating the device
                                    // during the chain below does not change it. resetOrientation
                                    // restores the stored preference at the end.
                                    lockCurrentOrientation();

                                    // The progress dialog is indeterminate and not cancelable
                                    // (last argument false), so the user waits for the whole
                                    // chain.
                                    progressDialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.log_out_message), true, false);

                                    // The four cache pins are removed one after another, and only
                                    // then is the user logged out. Each step moves on whatever
                                    // exception it receives, so a failed unpin still ends in
                                    // logout.
                                    ParseObject.unpinAllInBackground("list_cache", new DeleteCallback() {
                                        public void done(ParseException e) {
                                            ParseObject.unpinAllInBackground("users_cache", new DeleteCallback() {
                                                public void done(ParseException e) {
                                                    ParseObject.unpinAllInBackground("my_items_cache", new DeleteCallback() {
                                                        public void done(ParseException e) {
                                                            ParseObject.unpinAllInBackground("templates_cache", new DeleteCallback() {
                                                                public void done(ParseException e) {
                                                                    ParseUser.logOutInBackground(new LogOutCallback() {
                                                                        @Override
                                                                        public void done(ParseException e) {
                                                                            if (progressDialog != null) {
                                                                                progressDialog.dismiss();
                                                                            }

                                                                            resetOrientation();

                                                                            updateNavigationHeader();

                                                                            // Clears the user on the current installation and
                                                                            // saves it in the background, reversing what
                                                                            // onActivityResult sets after a login.
                                                                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                                                            installation.remove("user");
                                                                            installation.saveInBackground();

                                                                            // Replaces the DataFragment, so dataFragment no
                                                                            // longer refers to the signed-out user's in-memory
                                                                            // data.
                                                                            refreshDataFragment();

                                                                            drawerLayout.f(Gravity.START);
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });

                                    // The confirmation dialog closes right away; the progress
                                    // dialog covers the rest of the work.
                                    dialog.dismiss();
                                }
                            })
                            .c();
                }
                else {
                    //LOG IN
                    startLogin();
                }

                return true;

            case R.id.remove_add:
                // Opens a store page with whatever handles ACTION_VIEW. updateNavigationHeader
                // shows this item only when unlicensed.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=pro.shoppinglist.shared"));
                startActivity(i);

                return true;
        }

        return false;
    }

    public void lockCurrentOrientation() {
        // Turns the current configuration into a fixed request: portrait maps to
        // SCREEN_ORIENTATION_PORTRAIT and landscape to SCREEN_ORIENTATION_LANDSCAPE. Any other
        // value falls back to the stored preference.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                applyOrientationPreference();
                break;
        }
    }

    /**
     * Only reapplies the stored preference, undoing lockCurrentOrientation.
     */
    public void resetOrientation() {
        applyOrientationPreference();
    }

    private void refreshDataFragment() {
        // oldFragment comes from the data_fragment tag. The field switches to the new instance at
        // once, before the chained call that passes both fragments and the same tag.
        DataFragment oldFragment = (DataFragment) fragmentManager.a("data_fragment");

        dataFragment = new DataFragment();
        fragmentManager.a().a(oldFragment).a(dataFragment, "data_fragment").b();
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view accepts focus. SHOW_IMPLICIT marks the
        // request as not explicitly made by the user.
        if (view.requestFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftKeyboard(View view) {
        // Also gated on requestFocus. The view's window token tells the input manager which window
        // to hide the keyboard for.
        if (view.requestFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Cancel only dismisses. The log-in button starts the same login flow as the drawer item.
     */
    public void showLoginRequired() {
        new c.a_2(this)
                .b(getString(R.string.need_login))
                .b(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .a(getString(R.string.log_in), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLogin();

                        dialog.dismiss();
                    }
                })
                .c();
    }

    /**
     * item carries name, quantity, measure, category and localId strings. The result leaves only
     * as an EditItemEvent; nothing here writes to Parse.
     */
    public void showEditItemDialog(final HashMap<String, Object> item) {
        c.a_2 builder = new c.a_2(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View dialogView = layoutInflater.inflate(R.layout.dialog_edit_item, null);
        Typeface typeface = SharedShoppingListApplication.getTypeface();

        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.name_edit);
        nameEdit.setTypeface(typeface);
        nameEdit.setText((String) item.get("name"));

        final EditText qtyEdit = (EditText) dialogView.findViewById(R.id.qty_edit);
        qtyEdit.setTypeface(typeface);
        qtyEdit.setText((String) item.get("quantity"));

        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);
        MeasureAdapter measureAdapter = new MeasureAdapter(new String[]{getString(R.string.pcs), getString(R.string.kg), getString(R.string.l), getString(R.string.bot), getString(R.string.pkg), getString(R.string.m)});
        spinner.setAdapter(measureAdapter);
        // The current measure and category are preselected by looking up their positions in the
        // adapters.
        spinner.setSelection(measureAdapter.getPosition((String) item.get("measure")));

        final EditText categoryInput = (EditText) dialogView.findViewById(R.id.category_input);
        categoryInput.setTypeface(typeface);

        final Spinner categorySpinner = (Spinner) dialogView.findViewById(R.id.spinner2);
        // Categories come from dataFragment.myItems, plus two entries given as the no-category and
        // add-category strings. The code treats the last position as the add-category entry.
        CategoryAdapter categoryAdapter = new CategoryAdapter(dataFragment.myItems, getString(R.string.no_category), getString(R.string.add_category));
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setSelection(categoryAdapter.getPosition((String) item.get("category")));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the last entry swaps the spinner for the text field. The field is
                // filled with the current category and fully selected, so typing replaces it.
                if (position == parent.getCount() - 1) {
                    categorySpinner.setVisibility(View.GONE);

                    // Must come after the spinner is hidden and before categoryInput becomes
                    // visible. Only changes made after this call slide in from the end edge.
                    TransitionManager.beginDelayedTransition((ViewGroup) dialogView, new Slide(Gravity.END));

                    categoryInput.setVisibility(View.VISIBLE);
                    categoryInput.setText((String) item.get("category"));
                    categoryInput.selectAll();
                    showSoftKeyboard(categoryInput);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        builder.b(dialogView)
                .b(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .a(getString(R.string.edit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String quantity = qtyEdit.getText().toString();
                        String measure = "";

                        // Measure is kept only when there is a quantity. Quantity "2" with kg
                        // selected gives measure kg; an empty quantity gives an empty measure
                        // whatever is selected.
                        if (!quantity.isEmpty()) {
                            measure = spinner.getSelectedItem().toString();
                        }

                        String category = categorySpinner.getSelectedItem().toString();

                        // If the add-category entry is still selected, the typed text wins. Empty
                        // text falls back to the original category: original "Dairy" with nothing
                        // typed yields "Dairy".
                        if (categorySpinner.getSelectedItemPosition() == categorySpinner.getCount() - 1) {
                            category = categoryInput.getText().toString();

                            if (category.isEmpty()) {
                                category = (String) item.get("category");
                            }
                        }

                        // localId identifies the item being edited. The event is handed to
                        // b.a.a.c.a().e, then the dialog closes.
                        b.a.a.c.a().e(new EditItemEvent((String) item.get("localId"), nameEdit.getText().toString(), measure, quantity, category));

                        dialog.dismiss();
                    }
                })
                .c();
    }

    /**
     * Same flow as showEditItemDialog for a dictionary item that has no quantity or measure. The
     * event carries the original name from the map next to the edited text.
     */
    public void showEditMyItemDialog(final HashMap<String, String> item) {
        c.a_2 builder = new c.a_2(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View dialogView = layoutInflater.inflate(R.layout.dialog_edit_my_item, null);
        Typeface typeface = SharedShoppingListApplication.getTypeface();

        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.name_edit);
        nameEdit.setTypeface(typeface);
        nameEdit.setText(item.get("name"));

        final EditText categoryInput = (EditText) dialogView.findViewById(R.id.category_input);
        categoryInput.setTypeface(typeface);

        final Spinner categorySpinner = (Spinner) dialogView.findViewById(R.id.spinner);
        CategoryAdapter categoryAdapter = new CategoryAdapter(dataFragment.myItems, getString(R.string.no_category), getString(R.string.add_category));
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setSelection(categoryAdapter.getPosition(item.get("category")));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == parent.getCount() - 1) {
                    categorySpinner.setVisibility(View.GONE);

                    TransitionManager.beginDelayedTransition((ViewGroup) dialogView, new Slide(Gravity.END));

                    categoryInput.setVisibility(View.VISIBLE);
                    categoryInput.setText(item.get("category"));
                    categoryInput.selectAll();
                    showSoftKeyboard(categoryInput);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        builder.b(dialogView)
                .b(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .a(getString(R.string.edit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String category = categorySpinner.getSelectedItem().toString();

                        // Same rule as the item dialog: typed text replaces the selection, and
                        // empty text keeps the original category.
                        if (categorySpinner.getSelectedItemPosition() == categorySpinner.getCount() - 1) {
                            category = categoryInput.getText().toString();

                            if (category.isEmpty()) {
                                category = item.get("category");
                            }
                        }

                        b.a.a.c.a().e(new EditMyItemEvent(item.get("name"), nameEdit.getText().toString(), category));

                        dialog.dismiss();
                    }
                })
                .c();
    }

    /**
     * Shown at the end of a successful onActivityResult.
     */
    private void showLoginSuccess() {
        c.a_2 builder = new c.a_2(this);
        builder.b(getString(R.string.log_in_success_message))
                .a(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .c();
    }

    /**
     * title becomes the dialog title, and defaultString fills the field and serves as the
     * comparison for the result.
     */
    public void showInputDialog(final String defaultString, String title) {
        c.a_2 builder = new c.a_2(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View dialogView = layoutInflater.inflate(R.layout.dialog_input_text, null);
        Typeface typeface = SharedShoppingListApplication.getTypeface();

        final EditText input = (EditText) dialogView.findViewById(R.id.input);
        input.setTypeface(typeface);
        input.setText(defaultString);

        builder.b(dialogView)
                .a(title)
                .b(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .a(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString();

                        // defaultString "Weekly" left untouched sends nothing; "Weekly 2" sends a
                        // RenameEvent with that text. Clearing the field also counts as a change
                        // and sends an empty name.
                        if (!text.equals(defaultString)) {
                            b.a.a.c.a().e(new RenameEvent(text));
                        }

                        dialog.dismiss();
                    }
                })
                .c();
    }

    /**
     * Result of the item edit dialog. measure is empty whenever quantity is empty, and category is
     * never the add-category entry's text.
     */
    public static class EditItemEvent {
        public final String localId;
        public final String name;
        public final String measure;
        public final String quantity;
        public final String category;

        public EditItemEvent(String localId, String name, String measure, String quantity, String category) {
            this.localId = localId;
            this.name = name;
            this.measure = measure;
            this.quantity = quantity;
            this.category = category;
        }
    }

    /**
     * name holds the original name and newName the edited text, so both the old and new values
     * arrive together.
     */
    public static class EditMyItemEvent {
        public final String name;
        public final String newName;
        public final String category;

        public EditMyItemEvent(String name, String newName, String category) {
            this.name = name;
            this.newName = newName;
            this.category = category;
        }
    }

    /**
     * Carries only the new text; the event does not say which object is renamed.
     */
    public static class RenameEvent {
        public final String newName;

        public RenameEvent(String newName) {
            this.newName = newName;
        }
    }

    /**
     * Marker events with no fields. loadFromCache and syncWithServer hand them to b.a.a.c.a().f.
     */
    public static class SyncStartedEvent {}
    public static class SyncFailedEvent {}
    public static class ListsUpdatedEvent {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code with RESULT_OK is treated as a finished login. startLogin is the only
        // startActivityForResult caller here, and it uses code 0.
        if (resultCode == RESULT_OK) {
            updateNavigationHeader();

            // Links the current installation to the new user, the reverse of the sign-out step.
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("user", ParseUser.getCurrentUser());
            installation.saveInBackground();

            // Lists and templates held while signed out are given the user and pinned again. Now
            // that a user exists, pinObject also queues saveEventually for each.
            for (ShoppingList list : dataFragment.shoppingLists) {
                list.setUser(ParseUser.getCurrentUser());
                pinObject(list, "list_cache");
            }

            for (ListMember template : dataFragment.templates) {
                template.setUser(ParseUser.getCurrentUser());
                pinObject(template, "templates_cache");
            }

            // With no item list found, the local one gets read and write ACL entries for the user
            // and is pinned. Otherwise, local names missing from the found list are added to it.
            // Example: local milk and bread against found bread adds milk.
            ListItem.query().getFirstInBackground(new GetCallback<ListItem>() {
                @Override
                public void done(ListItem masterList, ParseException e) {
                    if (masterList == null) {
                        // getACL must return an ACL here, since it is used without a null check.
                        ParseACL acl = dataFragment.myItems.getACL();
                        acl.setReadAccess(ParseUser.getCurrentUser().getObjectId(), true);
                        acl.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);
                        dataFragment.myItems.setACL(acl);

                        pinObject(dataFragment.myItems, "my_items_cache");
                        refreshDataFragment();
                    } else {
                        List<HashMap<String, String>> serverMasterItems = masterList.getItems();
                        List<HashMap<String, String>> localMasterItems = dataFragment.myItems.getItems();

                        for (int i = 0; i < localMasterItems.size(); i++) {
                            boolean exists = false;

                            for (int j = 0; j < serverMasterItems.size(); j++) {
                                // Names are compared with equals, so a difference in case or
                                // spacing counts as a new item. The found list's own entries are
                                // never removed.
                                if (localMasterItems.get(i).get("name").equals(serverMasterItems.get(j).get("name"))) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                masterList.addItem(localMasterItems.get(i));
                            }
                        }

                        // Pinning the merged list also saves it through pinObject, because a user
                        // is now set. refreshDataFragment then replaces the in-memory data.
                        pinObject(masterList, "my_items_cache");
                        refreshDataFragment();
                    }
                }
            });

            drawerLayout.f(Gravity.START);

            showLoginSuccess();
        }
    }

    private void startLogin() {
        // The email doubles as the username, sign-up needs passwords of at least 3 characters, and
        // a custom toast text covers bad credentials. The result arrives in onActivityResult.
        ParseLoginBuilder builder = new ParseLoginBuilder(MainActivity.this);
        builder.setParseLoginInvalidCredentialsToastText(getString(R.string.log_in_invalid))
                .setParseLoginEmailAsUsername(true)
                .setParseSignupMinPasswordLength(3);

        startActivityForResult(builder.build(), 0);
    }

    private void updateNavigationHeader() {
        // Header view 0 holds the email field. Without a current user, the email is blank and the
        // item reads log in with the outline icon.
        View navHeader = navigationView.c(0);

        TextView emailTextView = (TextView) navHeader.findViewById(R.id.email);
        MenuItem logLogoutItem = navigationView.getMenu().findItem(R.id.log_in_log_out);
        MenuItem removeAdItem = navigationView.getMenu().findItem(R.id.remove_add);

        if (ParseUser.getCurrentUser() != null) {
            emailTextView.setText(ParseUser.getCurrentUser().getEmail());

            logLogoutItem.setTitle(R.string.log_out)
                    .setIcon(R.drawable.ic_person_24dp);
        } else {
            emailTextView.setText("");

            logLogoutItem.setTitle(R.string.log_in)
                    .setIcon(R.drawable.ic_person_outline_24dp);
        }

        // The remove-ad item is visible exactly when dataFragment.licensed is false.
        if (!dataFragment.licensed) {
            removeAdItem.setVisible(true);
        }
        else {
            removeAdItem.setVisible(false);
        }
    }

    public void loadFromCache() {
        // The four local queries start together, so their callbacks can finish in any order. Each
        // fills one DataFragment field from its pin and then refreshes it: lists through
        // syncWithServer, the others through a query without fromPin when signed in.
        ShoppingList.query().fromPin("list_cache").ignoreACLs().orderByDescending("timeInMill").findInBackground(new FindCallback<ShoppingList>() {
            public void done(List<ShoppingList> items, ParseException e) {
                // Null items keep the current lists, and no ListsUpdatedEvent is sent.
                // syncWithServer runs either way.
                if(items != null) {
                    dataFragment.shoppingLists = items;
                    b.a.a.c.a().f(new ListsUpdatedEvent());
                }

                syncWithServer();
            }
        });

        ListHelper.query().fromPin("users_cache").ignoreACLs().getFirstInBackground(new GetCallback<ListHelper>() {
            @Override
            public void done(ListHelper user, ParseException e) {
                if (user != null) {
                    dataFragment.user = user;
                }

                // On success, users_cache is emptied before the new object is pinned and stored,
                // so older copies do not pile up under the pin. A failed unpin keeps the cached
                // user.
                if (ParseUser.getCurrentUser() != null) {
                    ListHelper.query().getFirstInBackground(new GetCallback<ListHelper>() {
                        @Override
                        public void done(final ListHelper user, ParseException e) {
                            if (e == null) {
                                ParseObject.unpinAllInBackground("users_cache", new DeleteCallback() {
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            user.pinInBackground("users_cache");
                                            dataFragment.user = user;
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        ListItem.query().fromPin("my_items_cache").ignoreACLs().getFirstInBackground(new GetCallback<ListItem>() {
            @Override
            public void done(ListItem myItems, ParseException e) {
                // Only a cached item list triggers the refresh. With nothing cached, the default
                // items for the language are fetched instead, even for a signed-in user.
                if (myItems != null) {
                    dataFragment.myItems = myItems;

                    if (ParseUser.getCurrentUser() != null) {
                        ListItem.query().getFirstInBackground(new GetCallback<ListItem>() {
                            @Override
                            public void done(final ListItem myItems, ParseException e) {
                                if (e == null) {
                                    ParseObject.unpinAllInBackground("my_items_cache", new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                myItems.pinInBackground("my_items_cache");
                                                dataFragment.myItems = myItems;
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    fetchDefaultItems();
                }
            }
        });

        ListMember.query().fromPin("templates_cache").ignoreACLs().orderByDescending("timeInMill").findInBackground(new FindCallback<ListMember>() {
            public void done(List<ListMember> templates, ParseException e) {
                if(templates != null) {
                    dataFragment.templates = templates;
                }

                // Templates are replaced as a whole: the pin is emptied, then the fetched list is
                // pinned with pinAllInBackground. If either step reports an error, the cached
                // templates stay.
                if (ParseUser.getCurrentUser() != null) {
                    ListMember.query().orderByDescending("timeInMill").findInBackground(new FindCallback<ListMember>() {
                        public void done(final List<ListMember> templates, ParseException e) {
                            if (e == null) {
                                ParseObject.unpinAllInBackground("templates_cache", new DeleteCallback() {
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            ParseObject.pinAllInBackground("templates_cache", templates);
                                            dataFragment.templates = templates;
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes into the existing dataFragment.myItems, so that object must be non-null. The Items
     * row whose lang matches AppUtils.getLanguage supplies the list, and a query error leaves
     * myItems unchanged.
     */
    private void fetchDefaultItems() {
        String lang = AppUtils.getLanguage();

        ParseQuery.getQuery("Items")
                .whereEqualTo("lang", lang)
                .getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        if (e == null) {
                            List<HashMap<String, String>> items = parseObject.getList("items");

                            dataFragment.myItems.setItems(items);
                            pinObject(dataFragment.myItems, "my_items_cache");
                        }
                    }
                });
    }

    public void syncWithServer() {
        // Without a current user, nothing happens and no events are sent. This is why the call at
        // the end of loadFromCache only syncs when signed in.
        if (ParseUser.getCurrentUser() != null) {
            // fetch data
            b.a.a.c.a().f(new SyncStartedEvent());

            ShoppingList.query().orderByDescending("timeInMill").findInBackground(new FindCallback<ShoppingList>() {
                @Override
                public void done(final List<ShoppingList> items, ParseException e) {
                    if (e != null) {
                        switch (e.getCode()) {
                            // An invalid session token logs the user out and, if that succeeds,
                            // opens the login screen.
                            case ParseException.INVALID_SESSION_TOKEN: {
                                ParseUser.logOutInBackground(new LogOutCallback() {
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            startLogin();
                                        }
                                    }
                                });

                                break;
                            }
                            case ParseException.CONNECTION_FAILED: {
                                // A lost connection shows an indefinite Snackbar on the current
                                // fragment's view, when there is one, and sends SyncFailedEvent.
                                Fragment listsFragment = fragmentManager.a(R.id.fragment_container);

                                if (listsFragment != null && listsFragment.getView() != null) {
                                    Snackbar.a(listsFragment.getView(), R.string.no_connection, Snackbar.LENGTH_INDEFINITE).a();
                                }

                                b.a.a.c.a().f(new SyncFailedEvent());

                                break;
                            }
                            default:
                                // Any other error shows its message in a long toast.
                                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();

                                b.a.a.c.a().f(new SyncFailedEvent());

                                break;
                        }
                    } else {
                        // clean cache
                        ParseObject.unpinAllInBackground("list_cache", new DeleteCallback() {
                            public void done(ParseException e) {
                                if (e != null) {
                                    b.a.a.c.a().f(new SyncFailedEvent());
                                } else {
                                    // fill cache
                                    ParseObject.pinAllInBackground("list_cache", items, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // Widgets and notifications refresh only after the new
                                            // pins are written, whatever that save reports.
                                            AppUtils.updateWidgets(MainActivity.this);
                                            AppUtils.updateNotifications(MainActivity.this);
                                        }
                                    });

                                    // Pruning works from the fetched lists and does not wait for
                                    // the pin above to finish.
                                    pruneListPreferences(items);

                                    dataFragment.shoppingLists = items;

                                    b.a.a.c.a().f(new ListsUpdatedEvent());
                                    b.a.a.c.a().f(new SyncFailedEvent());
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Removes every preference whose key contains list_local_id_ unless it names a fetched list,
     * and trims new_items_ids to ids still used by some item. Example: keys list_local_id_A and
     * list_local_id_B with only A fetched drop B; new_items_ids {x, y} with only x present becomes
     * {x}.
     */
    private void pruneListPreferences(List<ShoppingList> lists) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> preferencesMap = sharedPref.getAll();
        Set<String> setToBeRemoved = new HashSet<>();

        for (String key : preferencesMap.keySet()) {
            if (key.contains("list_local_id_")) {
                setToBeRemoved.add(key);
            }
        }

        Set<String> allItemsLocalIds = new HashSet<>();

        for (ShoppingList l : lists) {
            String key = "list_local_id_" + l.getLocalId();

            if (setToBeRemoved.contains(key)) {
                setToBeRemoved.remove(key);
            }

            for (HashMap<String, Object> i : l.getItems()) {
                allItemsLocalIds.add((String) i.get("localId"));
            }
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        for (String s : setToBeRemoved) {
            editor.remove(s);
        }

        // The set from getStringSet is copied before it is changed, because the instance
        // SharedPreferences returns must not be modified.
        Set<String> savedLocalIds = new HashSet<>(sharedPref.getStringSet("new_items_ids", new HashSet<String>()));
        Set<String> tempSet = new HashSet<>();

        for (String s : savedLocalIds) {
            if (!allItemsLocalIds.contains(s)) {
                tempSet.add(s);
            }
        }

        savedLocalIds.removeAll(tempSet);
        editor.putStringSet("new_items_ids", savedLocalIds);

        editor.apply();
    }

    /**
     * Always pins locally. The remote save is queued only when signed in, so changes made while
     * signed out stay local until a login pins the lists and templates again.
     */
    public void pinObject(ParseObject object, String pinName) {
        object.pinInBackground(pinName);

        if (ParseUser.getCurrentUser() != null) {
            object.saveEventually();
        }

        if (object instanceof ShoppingList) {
            listChanged = true;
        }
    }

    /**
     * For a ShoppingList, the unpin callback refreshes widgets and notifications and drops the
     * list_local_id_ preference for its localId, even if the unpin failed. The remote delete is
     * queued only when signed in.
     */
    public void unpinObject(final ParseObject object, String pinName) {
        object.unpinInBackground(pinName, new DeleteCallback() {
            public void done(ParseException e) {
                if (object instanceof ShoppingList) {
                    AppUtils.updateWidgets(MainActivity.this);
                    AppUtils.updateNotifications(MainActivity.this);

                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                            .edit()
                            .remove("list_local_id_" + ((ShoppingList) object).getLocalId())
                            .apply();
                }
            }
        });

        if (ParseUser.getCurrentUser() != null) {
            object.deleteEventually();
        }
    }
}
