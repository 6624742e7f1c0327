/*
 * Shows the settings screen from the prefs resource and keeps parts of it in step with stored
 * values: the orientation and notification subscription summaries, and whether the widget header
 * color can be edited. The same update methods run once in onCreate for stored values and again
 * from the change listener, which is registered in onCreate and removed in onDestroy.
 * Widget-related changes also trigger a widget refresh, and the notification toggles are passed to
 * OneSignal.
 */
package top.shoppinglist.shared.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;

public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		updateListSummary("orientation");
		updateHeaderColorState("appwidget_show_list_color");
		updateSubscriptionSummary("notifications_subscription");

		PreferenceManager.getDefaultSharedPreferences(getActivity())
			.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getActivity())
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void updateListSummary(String key) {
		ListPreference preference = (ListPreference) findPreference(key);
		// getEntry gives the label of the selected value, not the value itself.
		preference.setSummary(preference.getEntry());
	}

	private void updateHeaderColorState(String key) {
		// While the flag is true, and also when it was never stored, the header background color
		// entry is disabled.
		if (getPreferenceManager().getSharedPreferences().getBoolean(key, true)) {
			findPreference("appwidget_header_background_color").setEnabled(false);
		} else {
			findPreference("appwidget_header_background_color").setEnabled(true);
		}
	}

	private void updateSubscriptionSummary(String key) {
		MultiSelectListPreference preference = (MultiSelectListPreference) findPreference(key);
		Set<String> values = preference.getValues();
		StringBuilder builder = new StringBuilder();
		// Selected labels are joined one per line in resource order and the trailing newline is
		// trimmed; for example, with value/label pairs (a, A) and (b, B) and selection {b}, the
		// summary is "B". Selected values missing from the resources are left out.
		if (values.isEmpty()) {
			builder.append(getString(R.string.disabled));
		} else {
			List<Pair<String, String>> notificationEntries = getNotificationEntries();
			for (Pair<String, String> entry : notificationEntries) {
				if (values.contains(entry.first)) {
					builder.append(entry.second).append("\n");
				}
			}
		}
		preference.setSummary(builder.toString().trim());
	}

	private List<Pair<String, String>> getNotificationEntries() {
		String[] entries = getResources().getStringArray(R.array.notificationEntries);
		String[] values = getResources().getStringArray(R.array.notificationValues);
		List<Pair<String, String>> pairs = new ArrayList<>();
		// Pairs value with label by index, so the values array must be at least as long as the
		// entries array.
		for (int i = 0; i < entries.length; i++) {
			pairs.add(new Pair<>(values[i], entries[i]));
		}
		return pairs;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		switch (key) {
			case "orientation":
				updateListSummary(key);
				break;
			case "appwidget_show_list_color":
				updateHeaderColorState(key);
				// falls through: the widgets are refreshed as well
			case "appwidget_header_text_color":
			case "appwidget_background_color":
			case "appwidget_text_color":
			case "appwidget_item_background_color":
			case "appwidget_header_background_color":
			case "appwidget_list_item_text_size":
				AppUtils.sendWidgetUpdate(getActivity());
				break;
			case "notifications_subscription":
				updateSubscriptionSummary(key);
				break;
			case "notifications_vibrate":
				// Vibration and sound count as on when the key is missing.
				OneSignal.enableVibrate(sharedPreferences.getBoolean(key, true));
				break;
			case "notifications_play_sound":
				OneSignal.enableSound(sharedPreferences.getBoolean(key, true));
				break;
		}
	}
}
