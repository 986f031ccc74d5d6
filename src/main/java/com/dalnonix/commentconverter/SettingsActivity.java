/*
 * Builds the settings screen from dalnonix_config and keeps each bound preference's summary
 * showing its current value. One shared listener both validates edits, refusing empty or "0"
 * values for certain keys, and writes the summary, adding a suffix from the preference's "label"
 * extra on API 11 and later. Each bind helper registers that listener and calls it once with the
 * stored string, so summaries are filled when the screen opens. onResume separately sets the
 * summary of "aa_optimisation" from its stored boolean.
 */
package com.dalnonix.commentconverter;

import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity
{

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setupSimplePreferencesScreen();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// This summary is refreshed on every resume instead of being bound, reading the stored
		// boolean with false as the default.
		Preference preference = findPreference("aa_optimisation");
		if(preference != null)
		{
			boolean value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false);
			if( value )
			{
				preference.setSummary(preference.getContext().getString(R.string.radio_button_optimisation_enabled));
			}
			else
			{
				preference.setSummary(preference.getContext().getString(R.string.radio_button_optimisation_disabled));
			}
		}
	}

	/**
	 * Returning false makes the Preference reject the new value, so it is not stored and the
	 * summary stays as it was.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			String stringValue = value.toString();
			if(preference instanceof ListPreference)
			{
				ListPreference listPreference = (ListPreference)preference;
				// A value with no matching entry gives index -1, which clears the summary.
				int index = listPreference.findIndexOfValue(stringValue);

				preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);
			}
			else
			{
				if("comment_font_size_medium".equals(preference.getKey()))
				{
					// Font sizes reject empty text and exactly "0"; the NG keys below reject only
					// empty text.
					if(TextUtils.isEmpty(value.toString()) || value.toString().equals("0")  )
					{
						return false;
					}
				}
				else if("comment_font_size_big".equals(preference.getKey()))
				{
					if( TextUtils.isEmpty(value.toString()) || value.toString().equals("0")  )
					{
						return false;
					}
				}
				else if("comment_font_size_small".equals(preference.getKey()))
				{
					if( TextUtils.isEmpty(value.toString()) || value.toString().equals("0") )
					{
						return false;
					}
				}
				else if("share_ng_word".equals(preference.getKey()))
				{
					if( TextUtils.isEmpty(value.toString()) )
					{
						return false;
					}
				}
				else if("share_ng_id".equals(preference.getKey()))
				{
					if( TextUtils.isEmpty(value.toString()) )
					{
						return false;
					}
				}
				else if("ng_word_length".equals(preference.getKey()))
				{
					if( TextUtils.isEmpty(value.toString()) )
					{
						return false;
					}
				}
				else if("lawn_mowers_string".equals(preference.getKey()))
				{
					if( TextUtils.isEmpty(value.toString()) )
					{
						// Only the displayed text changes; the empty value itself is still
						// accepted and stored.
						stringValue = preference.getContext().getString(R.string.pref_lawn_mowers_delete);
					}
				}
				// Example: value "12" with a label extra S shows "12" followed by S.
				// Preference.getExtras needs API 11, so older devices show the bare value.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					Bundle extra = preference.getExtras();
					if(extra != null && extra.containsKey("label"))
					{
						stringValue += extra.getString("label");
					}
				}

				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	private void setupSimplePreferencesScreen()
	{

		addPreferencesFromResource(R.xml.dalnonix_config);
		// Every key bound here must exist in dalnonix_config, since findPreference returns null
		// for a missing one.
		bindPreferenceSummaryToValue(findPreference("comment_count"));
		bindPreferenceSummaryToValue(findPreference("comment_max_disp_count"));
		bindPreferenceSummaryToValue(findPreference("comment_font_size_medium"), getString(R.string.pref_summary_comment_font_size));
		bindPreferenceSummaryToValue(findPreference("comment_font_size_big"), getString(R.string.pref_summary_comment_font_size));
		bindPreferenceSummaryToValue(findPreference("comment_font_size_small"), getString(R.string.pref_summary_comment_font_size));
		bindPreferenceSummaryToValue(findPreference("lawn_mowers_string"));
		bindPreferenceSummaryToValue(findPreference("share_ng_id"), getString(R.string.pref_summary_share_ng_id));
		bindPreferenceSummaryToValue(findPreference("share_ng_word"), getString(R.string.pref_summary_share_ng_word));
		bindPreferenceSummaryToValue(findPreference("share_ng_level"));
		bindPreferenceSummaryToValue(findPreference("ng_word_length"), getString(R.string.pref_summary_ng_word_length));
		bindPreferenceSummaryToValue(findPreference("player_position"));
		bindPreferenceSummaryToValue(findPreference("filer_default_path"));
		bindPreferenceSummaryToValue(findPreference("player_start_timer"), getString(R.string.pref_summary_player_start_timer));
	}

	private static void bindPreferenceSummaryToValue(Preference preference)
	{
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		// The result of this first call is ignored, so a stored value the listener would reject
		// just leaves the XML summary in place; getString supplies "" when nothing is stored.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}

	/**
	 * The suffix must be in the extras before the first call so the initial summary already
	 * carries it; below API 11 it is dropped.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference, String suffix)
	{
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Bundle extra = preference.getExtras();
			if(extra != null)
			{
				extra.putString("label", suffix);
			}
		}
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
