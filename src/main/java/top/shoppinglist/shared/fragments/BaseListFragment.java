/*
 * Shared base for list screens: it holds Firebase references scoped to the signed-in user's id,
 * builds simple dialogs, toasts and keyboard helpers, reads and writes preference values, and
 * seeds a user's goods and measures from bundled JSON assets. Push notifications to other devices
 * are batched. notifyOtherDevices and notifyDevice queue a PendingNotification and restart a
 * single Handler timer, so only the last timer fires, and it sends everything queued. The delay
 * comes from a preference read in onResume, and onPause cancels the timer and sends whatever is
 * still queued at once. showInputDialog stores the inflated view that getInputText later reads, so
 * the two must be called in that order.
 */
package top.shoppinglist.shared.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.activities.MainActivity;
import top.shoppinglist.shared.customviews.GlobalSizeRobotoSlabTextView;
import top.shoppinglist.shared.model.User;

public abstract class BaseListFragment extends Fragment {

    /**
     * Read once when the fragment is constructed. Fields initialise in textual order, so getUserId
     * and the per-user references below are built from the user signed in at that moment.
     */
    final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    final DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
    final DatabaseReference userGoodsRef = rootRef.child("userGoods").child(getUserId());
    final DatabaseReference measuresRef = rootRef.child("measures").child(getUserId());

    /**
     * Notifications waiting for the delayed send, in the order they were queued.
     * PendingNotification does not override equals, so every queued instance is kept as a separate
     * entry.
     */
    private final LinkedHashSet<PendingNotification> pendingNotifications = new LinkedHashSet<>();
    /**
     * All queued sends run on this handler, and removeCallbacksAndMessages(null) clears every
     * runnable posted to it.
     */
    private final Handler notificationHandler = new Handler();

    private View dialogView;
    /**
     * Milliseconds to wait before sending queued notifications. It stays 0 until onResume loads it
     * from preferences.
     */
    private long notificationDelay = 0;

    /**
     * Fixed snapshot of one notification: the target player ids plus the message, action and list
     * id that travel with it.
     */
    private static class PendingNotification {
        final JSONArray playerIds;
        final String message;
        final String action;
        final String listId;

        PendingNotification(JSONArray playerIds, String message, String action, String listId) {
            this.playerIds = playerIds;
            this.message = message;
            this.action = action;
            this.listId = listId;
        }
    }

    /**
     * Builds the request body for OneSignal.postNotification. Recipients go under
     * include_player_ids, the message goes in as English contents, and action and list id go under
     * data for the receiving app. A shared android_group with a localized summary lets several
     * notifications collapse together. A JSONException only prints a stack trace, and that
     * notification is dropped.
     */
    private void sendNotification(PendingNotification pendingNotification) {
        try {
            JSONObject notificationContent = new JSONObject();
            notificationContent.put("include_player_ids", pendingNotification.playerIds);
            JSONObject contentObj = new JSONObject();
            contentObj.put("en", pendingNotification.message);
            notificationContent.put("contents", contentObj);
            // Данные для локального уведомления
            JSONObject dataObj = new JSONObject();
            dataObj.put("action", pendingNotification.action);
            dataObj.put("list_id_extra", pendingNotification.listId);
            notificationContent.put("data", dataObj);
            notificationContent.put("android_group", "SSL_notifications");
            JSONObject groupMessage = new JSONObject();
            groupMessage.put("en", getString(R.string.changes_in_lists));
            notificationContent.put("android_group_message", groupMessage);
            // Посылаем запрос
            OneSignal.postNotification(notificationContent, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nobody is signed in.
     */
    String getUserId() {
        return currentUser == null ? null : currentUser.getUid();
    }

    void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a single-choice list dialog. The listener fires when an entry is tapped, with which
     * being that entry's index. The positive button is labelled cancel and only dismisses the
     * dialog.
     */
    void showChoiceDialog(int titleRes, int entriesRes, int checkedItem, DialogInterface
            .OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(entriesRes, checkedItem, listener);
        //noinspection ConstantConditions
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(titleRes).show();
    }

    /**
     * The inflated view is kept in dialogView so getInputText can read the typed text from the OK
     * listener. The dialog is not cancelable, so it closes only through its buttons.
     */
    @SuppressLint("InflateParams")
    void showInputDialog(int titleRes, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //noinspection ConstantConditions
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_text, null, false);
        builder.setTitle(titleRes)
                .setView(dialogView)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    void showKeyboard(View view) {
        // Focus is requested first because showSoftInput acts on the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    void showToastMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Collects every installation id of every participant except this device's own, which comes
     * from MainActivity. For example, participants with installations {a,b} and {c}, seen from
     * device b, yield [a,c]. If no ids remain nothing is queued. Otherwise the notification is
     * queued and the timer restarted, so calls that arrive within notificationDelay of each other
     * go out together.
     */
    void notifyOtherDevices(List<User> participants, String message, String action, String listId) {
        JSONArray playerIds = new JSONArray();
        String curInstallationId = ((MainActivity)getActivity()).installationId;
        for(User participant : participants) {
            if (participant.installations != null) {
                for (String entry : participant.installations.keySet()) {
                    if (!entry.equals(curInstallationId)) playerIds.put(entry);
                }
            }
        }
        if (playerIds.length() > 0) {
            pendingNotifications.add(new PendingNotification(playerIds, message, action, listId));
            // Cancelling before posting keeps at most one pending flush. The earlier timer's
            // notifications are not lost, because the queue itself is kept.
            notificationHandler.removeCallbacksAndMessages(null);
            notificationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sends everything queued so far, then empties the queue so nothing is sent
                    // twice.
                    for (PendingNotification pendingNotification : pendingNotifications) {
                        sendNotification(pendingNotification);
                    }
                    pendingNotifications.clear();
                }
            }, notificationDelay);
        }
    }

    /**
     * Follows the same queue-and-delay path as notifyOtherDevices, but for the installations of a
     * single user. A user with no installations map queues nothing.
     */
    void notifyDevice(User user, String message, String action, String listId) {
        if (user.installations != null) {
            JSONArray playerIds = new JSONArray();
            String curInstallationId = ((MainActivity) getActivity()).installationId;
            for (String entry : user.installations.keySet()) {
                if (!entry.equals(curInstallationId)) playerIds.put(entry);
            }
            if (playerIds.length() > 0) {
                pendingNotifications.add(new PendingNotification(playerIds, message, action, listId));
                notificationHandler.removeCallbacksAndMessages(null);
                notificationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (PendingNotification pendingNotification : pendingNotifications) {
                            sendNotification(pendingNotification);
                        }
                        pendingNotifications.clear();
                    }
                }, notificationDelay);
            }
        }
    }

    /**
     * Returns the text of the input field in the last dialog built by showInputDialog, or null if
     * none has been shown yet.
     */
    String getInputText() {
        String result = null;
        if (dialogView != null) {
            result = ((EditText)ButterKnife.findById(dialogView, R.id.input)).getText().toString();
        }
        return result;
    }

    /**
     * Stored under sort_order. getSortOrder reads it back with 0 as the default.
     */
    void saveSortOrder(int order) {
        getPrefs().edit().putInt("sort_order", order).apply();
    }

    void showConfirmDialog(int messageId, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setTitle(messageId)
                .setMessage(R.string.are_you_shure)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Asks the home-screen widget to refresh only when listId is the list the widget shows. listId
     * must be non-null, since equals is called on it. With no stored widget list the fallback
     * string is compared instead, so normally no update is sent.
     */
    void refreshWidgetIfCurrent(String listId) {
        String currentListId = getPrefs().getString("appwidget_current_list_id",
                "no_current_list_in_prefs");

        if (listId.equals(currentListId)) {
            AppUtils.sendWidgetUpdate(getActivity());
        }
    }

    /**
     * Every preference helper in this class goes through the host activity's default shared
     * preferences.
     */
    SharedPreferences getPrefs() {
        return android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    int getSortOrder() {
        return getPrefs().getInt("sort_order", 0);
    }

    /**
     * Seeds the user's goods from goods/ru.json. Each entry of the goods array becomes a name and
     * category map under a fresh push key; optString gives an empty string for a missing field.
     * All entries are written in one updateChildren call. A parse error only prints a stack trace,
     * and nothing is written.
     */
    void loadGoods() {
        try {
            JSONObject goodsObj = new JSONObject(AppUtils.readAssetText(getContext(), "goods/ru.json"));
            JSONArray goods = goodsObj.getJSONArray("goods");

            Map<String, Object> goodsPlain = new HashMap<>();
            for (int i = 0; i < goods.length(); i++) {
                JSONObject goodObj = (JSONObject) goods.get(i);
                Map<String, String> good = new HashMap<>();
                good.put("name", goodObj.optString("name"));
                good.put("category", goodObj.optString("category"));
                goodsPlain.put(userGoodsRef.push().getKey(), good);
            }
            userGoodsRef.updateChildren(goodsPlain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the user's whole measures node with the string array from measures/ru.json, stored
     * as a list indexed 0, 1, 2 and so on. Each entry must be a string, since it is cast directly.
     */
    void loadMeasures() {
        try {
            JSONObject measuresObj = new JSONObject(AppUtils.readAssetText(getContext(),
                    "measures/ru.json"));
            JSONArray measures = measuresObj.getJSONArray("measures");

            List<String> measuresPlain = new ArrayList<>();
            for (int i = 0; i < measures.length(); i++) {
                measuresPlain.add((String) measures.get(i));
            }
            measuresRef.setValue(measuresPlain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Выполняем операции, которые не выполнились
        notificationHandler.removeCallbacksAndMessages(null);
        // Leaving the screen sends the queue at once instead of waiting out the delay. The timer
        // was cancelled just before, so the delayed runnable cannot send the same items again.
        for (PendingNotification pendingNotification : pendingNotifications) {
            sendNotification(pendingNotification);
        }
        pendingNotifications.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference holds seconds; for example, 5 becomes 5000 ms. Multiplying by 1000L keeps
        // the product in long arithmetic.
        notificationDelay = getPrefs().getInt("send_notifications_offset", 0) * 1000L;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        // Sets the shared text size of GlobalSizeRobotoSlabTextView before the views show. It uses
        // the stored custom size (default 14) when that option is on, otherwise 14.
        if (getPrefs().getBoolean("use_custom_text_size", false)) {
            GlobalSizeRobotoSlabTextView.setGlobalSize(getPrefs().getInt("custom_text_size", 14));
        }
        else GlobalSizeRobotoSlabTextView.setGlobalSize(14.0f);
    }
}
