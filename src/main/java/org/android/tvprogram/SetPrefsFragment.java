/*
 * Settings screen that reports some changes back through a ResultReceiver passed in its arguments
 * under Commons.RECEIVER. The change listener is registered in onResume and removed in onPause, so
 * only changes made while the screen is resumed are reported. Changing night_mode sends "restart"
 * and removes the fragment. Changing swipe_mode_off sends "setswipe" with the new value, which
 * MainListFragment.onReceiveResult applies. The internet-mode entry's summary follows its current
 * value.
 */
package org.android.tvprogram;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

public class SetPrefsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ResultReceiver mRec;

	private void changePrefSummary( SharedPreferences sPrefs, String key ) {
		ListPreference prefs = findPreference(key);
		// The value "0" shows the generic summary; any other value shows the label in
		// pref_array_strings at the index findIndexOfValue returns for it.
		String value = sPrefs.getString(key, "0");
		prefs.setSummary(value.equals("0") ? getString(R.string.summary_internet_preference) : getResources().getStringArray(R.array.pref_array_strings)[prefs.findIndexOfValue(value)]);
	}

	@Override
	public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
		// requireArguments throws when the fragment was created without arguments, so the receiver
		// must be supplied.
		mRec = requireArguments().getParcelable(Commons.RECEIVER);
		addPreferencesFromResource(R.xml.preferences);
		// Sets the initial summary, because the listener reports only later changes.
		changePrefSummary(getPreferenceScreen().getSharedPreferences(), getString(R.string.pref_internet_mode));
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged( SharedPreferences sPrefs, String key ) {
		Bundle bb = new Bundle();
		boolean nightMode = "night_mode".equals(key);
		boolean swipeOff = "swipe_mode_off".equals(key);
		if (nightMode) {
			// The restart request is sent before this fragment is removed in its own transaction.
			bb.putBoolean("restart", true);
			mRec.send(Activity.RESULT_OK, bb);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(this);
			ft.commit();
		}
		else if (swipeOff) {
			// Sends the new value, not just the fact of the change, so the receiver can both
			// enable and disable swiping.
			bb.putBoolean("setswipe", sPrefs.getBoolean(key, false));
			mRec.send(Activity.RESULT_OK, bb);
		}
		if (getString(R.string.pref_internet_mode).equals(key))
			changePrefSummary(sPrefs, key);
	}
}
