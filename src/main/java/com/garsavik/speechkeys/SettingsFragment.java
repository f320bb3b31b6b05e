/*
 * Loads the preference screen from XML and turns clicks on eight of its entries into
 * SettingsListener callbacks. Call setListener before any entry can be clicked, because every
 * click handler dereferences listener without a null check. Six entries map to dedicated listener
 * methods, and the last two pass a fixed store URL to openUrl, so the host handles all navigation.
 */
package com.garsavik.speechkeys;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {
	interface SettingsListener {
		public void onHelp();
		public void onPurchase();
		public void onFeedback();
		public void openUrl(String url);
		public void onEditKeys();
		public void onDownloadGoogle();
		public void onDownloadLanguages();
	}
	
	SettingsListener listener;
	
	/**
	 * Returns this so the call can be chained onto construction, e.g. new
	 * SettingsFragment().setListener(host).
	 */
	public SettingsFragment setListener(SettingsListener listener) {
		this.listener = listener;
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before the findPreference calls below, and every key
		// must exist in the XML; otherwise findPreference returns null and onCreate throws.
		addPreferencesFromResource(R.xml.preferences);
		
		findPreference(getString(R.string.key_prefs_help)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				listener.onHelp();
				// Returning true marks the click as handled, so the preference takes no default
				// action of its own.
				return true;
			}});
		
		findPreference(getString(R.string.key_prefs_purchase)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				listener.onPurchase();
				return true;
			}});
		
		findPreference(getString(R.string.key_prefs_feedback)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				listener.onFeedback();
				return true;
			}});

		findPreference(getString(R.string.key_prefs_edit_keys)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				listener.onEditKeys();
				return true;
			}});
		
		findPreference(getString(R.string.key_prefs_download_google)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				listener.onDownloadGoogle();
				return true;
			}});

		findPreference(getString(R.string.key_prefs_download_languages)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				listener.onDownloadLanguages();
				return true;
			}});

		findPreference(getString(R.string.key_prefs_download_ttsreader)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The store link is built here, and the host only receives the finished URL.
				listener.openUrl("market://details?id=com.cyrerix.ttsreader");
				return true;
			}});

		findPreference(getString(R.string.key_prefs_download_speechnotes)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				listener.openUrl("market://details?id=co.speechnotes.speechnotes");
				return true;
			}});

	}
	
	
}
