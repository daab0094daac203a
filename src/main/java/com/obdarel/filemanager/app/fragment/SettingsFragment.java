/*
 * Builds a settings screen from an XML resource, stored in a named shared-preferences file, and
 * shows each save-location choice as its preference's summary. onCreate loads the layout and calls
 * initUI, which caches the three preferences, may remove the burst-shots one, and registers this
 * fragment as their change listener. onResume then reads each stored value, either a 1-based index
 * string or the entry text itself, and maps it to an entry to display. onPreferenceChange
 * refreshes the summary as soon as the user picks a new value.
 */
package com.obdarel.filemanager.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.ui.CustomPreferenceCategory;
import com.obdarel.filemanager.utils.gallery.PLFUtils;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

	/**
	 * 1-based fallback position used in onResume when a stored value is neither a number nor a
	 * known entry; it selects the first entry.
	 */
	public static final int DEFAULT_ARRAY_INDEX = 1;
	public static final int DEFAULT_OVER_INDEX =3;
	public static final int DEFAULT_COPY_INDEX =2;
	
	public static final String DEFAULT_PREFERENCE_INDEX = "1";
	public static final String DEFAULT_OVERWRITE_PREFERENCE_INDEX = "2";
	public static final String DEFAULT_COPY_PREFERENCE_INDEX = "3";
	
	private Preference mPhotoPreference;
	private Preference mVideoPreference;
	private Preference mBurstShortsPreference;
	private CustomPreferenceCategory mKeyAll;

	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// The file name must be set before addPreferencesFromResource so that the inflated
		// preferences read and write that file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(
				"Settings.preference");
		addPreferencesFromResource(R.xml.gallery_settings_preferences);
		initUI();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences preferences =getPreferenceScreen().getSharedPreferences();
		//target location
		int photoIndex;
		String photoOption = preferences.getString(
				"pref_photo_key",
				DEFAULT_PREFERENCE_INDEX);
		String photoOptionValue[] = getResources().getStringArray(
				R.array.save_photo_or_video_entries);
			try{			
				// Stored values are 1-based, so "2" selects photoOptionValue[1] below.
				photoIndex = Integer.parseInt(photoOption);
			}catch(NumberFormatException e){
				e.printStackTrace();
				// A non-numeric value is matched against the entry texts: equal to the third entry
				// gives index 3, and no match keeps 1.
				photoIndex = DEFAULT_ARRAY_INDEX;
				for(int i=0;i<photoOptionValue.length;i++){
					String option = photoOptionValue[i];
					if(photoOption.equals(option)){
						photoIndex = i +1;
						break;
					}
				}
			}
		String photoDefaultValue = photoOptionValue[photoIndex - 1];
		mPhotoPreference.setDefaultValue(photoDefaultValue);
		mPhotoPreference.setSummary(photoDefaultValue);
		//video-location
		int videoIndex;
		String videoOption = preferences.getString(
				"pref_video_key",
				DEFAULT_PREFERENCE_INDEX);
			try{			
				videoIndex = Integer.parseInt(videoOption);
			}catch(NumberFormatException e){
				e.printStackTrace();
				videoIndex = DEFAULT_ARRAY_INDEX;
				// Video locations share the photo entry array, so both lists offer the same
				// choices.
				for(int i=0;i<photoOptionValue.length;i++){
					String option = photoOptionValue[i];
					if(videoOption.equals(option)){
						videoIndex = i +1;
						break;
					}
				}
			}
		String videoDefaultValue = photoOptionValue[videoIndex - 1];
		mVideoPreference.setDefaultValue(videoDefaultValue);
		mVideoPreference.setSummary(videoDefaultValue);
		//burstshorts
		int BurstShortsIndex;
		String BurstShortsOption = preferences.getString(
				"pref_burst_shorts_key",
				DEFAULT_PREFERENCE_INDEX);
		String BurstShortsOptionValue[] = getResources().getStringArray(
				R.array.save_burst_shots_entries);
			try{			
				// Burst shots use their own entry array but the same parsing and fallback rules.
				BurstShortsIndex = Integer.parseInt(BurstShortsOption);
			}catch(NumberFormatException e){
				e.printStackTrace();
				BurstShortsIndex = DEFAULT_ARRAY_INDEX;
				for(int i=0;i<BurstShortsOptionValue.length;i++){
					String option = BurstShortsOptionValue[i];
					if(BurstShortsOption.equals(option)){
						BurstShortsIndex = i +1;
						break;
					}
				}
			}
		String burstshotDefaultValue = BurstShortsOptionValue[BurstShortsIndex - 1];
		mBurstShortsPreference.setDefaultValue(burstshotDefaultValue);
		mBurstShortsPreference.setSummary(burstshotDefaultValue);

	}

	
	private void initUI() {
		mPhotoPreference = findPreference("pref_photo_key");
		mVideoPreference = findPreference("pref_video_key");
		mBurstShortsPreference = findPreference("pref_burst_shorts_key");
		mKeyAll = (CustomPreferenceCategory)findPreference("all_setting_key");

    // The stored flag decides whether burst-shot settings are shown; when removed, the field still
    // holds the preference, so onResume keeps updating its summary.
    boolean hide_burst = PLFUtils.getBoolean(this.getActivity(), "def_Gallery2_hide_burstshots_settings_on");
    if(hide_burst)
		{
			mKeyAll.removePreference(mBurstShortsPreference);
		}

		//set preference change listener
		mPhotoPreference.setOnPreferenceChangeListener(this);
		mVideoPreference.setOnPreferenceChangeListener(this);
		mBurstShortsPreference.setOnPreferenceChangeListener(this);

	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only list preferences get a new summary; any other preference still has its change
		// accepted.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			CharSequence entries[] = listPreference.getEntries();
			int index = listPreference.findIndexOfValue((String)newValue);
			// The summary is the displayed entry text at the chosen value's position, not the
			// stored value.
			String summary = (String)entries[index];
			preference.setSummary(summary);
			preference.setDefaultValue(index);
		}
		// Returning true lets the framework save the new value.
		return true;
	}

}
