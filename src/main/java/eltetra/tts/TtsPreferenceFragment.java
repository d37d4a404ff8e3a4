/*
 * Builds the voice settings screen by grouping the available voice names and adding one persistent
 * ListPreference per group, with a default taken from a preference list of voice substrings.
 * Groups come from groupVoicesByLanguage, each entry is labelled with the voice's detail text from
 * TtsService, and every ListPreference on the screen then gets this fragment as its change
 * listener so its summary follows the chosen entry.
 */
package eltetra.tts;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class TtsPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
	/**
	 * Checked in this order by findPreferredIndex; the first substring that matches any entry
	 * wins, even if a later one matches an earlier entry.
	 */
	private static String[] preferredVoices = new String[] { "full_vssq5f22", "full_155mrf22", "dri80_1175mrf22", "dri40_vssq5f22", "dri40_155mrf22", "bet3", "bet2" };
	
	/**
	 * Every voice name becomes a key, but a voice longer than 7 characters joins a group only if
	 * that prefix is also a voice name and appeared earlier in the array; otherwise
	 * addVoiceToGroup just logs a warning. For example, with "eng", "eng_usa" and "eng_usa_x1" in
	 * that order, "eng_usa_x1" joins "eng" and "eng_usa", while "eng_usa" (exactly 7 characters)
	 * joins nothing.
	 */
	private static HashMap<String, List<String>> groupVoicesByLanguage(String[] voices)
	{
		HashMap<String, List<String>> languages = new HashMap<String, List<String>>();
		
		for (String voice : voices)
		{			
			if (!languages.containsKey(voice))
			{
				languages.put(voice, new ArrayList<String>());
			}
			
			/* Add the voice to the existing groups
			 * language (first 3 characters)
			 * language_country (first 7 characters)
			 * voice name without its number suffix
			 ******************************************************************************************/
			if (voice.length() > 7)
			{
				addVoiceToGroup(languages, voice, voice.substring(0, 3));
				addVoiceToGroup(languages, voice, voice.substring(0, 7));
				
				// Numbered variant?
				if (Character.isDigit(voice.charAt(voice.length() - 1)))
				{
					addVoiceToGroup(languages, voice, voice.substring(0, voice.length() - 1));
				}
			}
		}
		
		return languages;
	}
	

	
	private void addLanguagePreferences()
	{
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_language_key));
		
        Context context = category.getContext();
        if (context == null)
        {
        	Log.e("VTTS_TtsPreferenceFragment", "addLanguagePreferences() error: context == null");
        	return;
        }
        
        String[] avail_voices = TtsService.getAvailableVoices();
        HashMap<String, List<String>> languages = groupVoicesByLanguage(avail_voices);
        TreeSet<String> languages_sorted = new TreeSet<String>(languages.keySet());
        
		for (String code : languages_sorted)
		{
			List<String> list = languages.get(code);
			// A group with fewer than two voices gets no entry.
			if (list.size() < 2) continue;
	
			final boolean isLangOnly = (code.length() == 3);
	        // Codes are read as a 3-letter language, a separator, a 3-letter country at positions
	        // 4 to 7, and any suffix after position 8.
	        final Locale curlocale =
                isLangOnly ? new Locale(code) : new Locale(code.substring(0, 3), code.substring(4, 7));
			
			String name = curlocale.getDisplayLanguage();
			if (!isLangOnly) name += String.format(" (%s)", curlocale.getDisplayCountry());
			
			if (code.length() > 7) name += String.format(" %s", code.substring(8));
			
			// Create the items
			List<String> list_folders = new ArrayList<String>();
			List<String> list_vals = new ArrayList<String>();
			for (String s : list)
			{
				// Get the voice key (after the folder key)
				String s_loc = s.substring(8);
				
				String voicedesc = TtsService.voiceDetails.get(s_loc);
				
				if (voicedesc == null) continue;
				
				list_folders.add(String.format("%s (%s)", s_loc, voicedesc));
				list_vals.add(s);
			}
			
			// Find preferred voice of both lists
			String[] folders = list_folders.toArray(new String[0]);
			String[] vals = list_vals.toArray(new String[0]);
			// The labels and values lists grow together, so this index is also valid for vals.
			int preferred = findPreferredIndex(folders);			
			
			ListPreference entry = new ListPreference(context);
			entry.setDialogTitle(getString(R.string.pref_language_this));
			entry.setDefaultValue(vals[preferred]);
			entry.setEntries(folders);
			entry.setEntryValues(vals);
			entry.setKey(code);
			entry.setPersistent(true);
			// ListPreference formats a "%s" summary with the current entry, so the summary shows
			// the chosen voice.
			entry.setSummary("%s");
			entry.setTitle(name);
			category.addPreference(entry);
		}
	}	
	
	/**
	 * Recurses into nested groups so the entries added under the language category also get the
	 * listener.
	 */
	private void attachChangeListeners(PreferenceGroup group)
	{
		if (group == null) return;
		
		int count = group.getPreferenceCount();
		
		for (int i = 0; i < count; i++)
		{
			Preference entry = group.getPreference(i);
			
			if (entry instanceof PreferenceGroup)
			{
				attachChangeListeners((PreferenceGroup) entry);
				continue;
			}
			else if (entry instanceof ListPreference)
			{
				entry.setOnPreferenceChangeListener(this);
			}
		}
	}
	
	private static void addVoiceToGroup(HashMap<String, List<String>> hash, String voice, String key)
	{
		List<String> list = hash.get(key);
		if (list == null)
			Log.w("VTTS_TtsPreferenceFragment", "Something is wrong... " + key);
		else
			list.add(voice);
	}
	
	/**
	 * With entries ["x_bet2 (a)", "y_bet3 (b)"], "bet3" is checked before "bet2", so the result is
	 * 1. If nothing matches, the result is 0.
	 */
	private static int findPreferredIndex(String[] allowed)
	{
		int preferred = 0; // get first item
		for (String allow : preferredVoices)
		{
			boolean found = false;
			for (int i = 0; i < allowed.length; i++)
			{
				if (allowed[i].indexOf(allow) == -1) continue;
				found = true;
				preferred = i;
				break;					
			}
			
			if (found) break;
		}
		
		return preferred;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// This must run after the XML is loaded and before the listeners are attached, so the new
		// entries are reached.
		addLanguagePreferences();
		
		attachChangeListeners(getPreferenceScreen());
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue)
	{
		if (pref instanceof ListPreference && newValue instanceof String)
		{			
			ListPreference list = (ListPreference) pref;
			int index = list.findIndexOfValue((String) newValue);
			CharSequence[] entries = list.getEntries();		
			// The summary is used as a format string, so a literal % is doubled. An unknown value
			// clears the summary. Returning true always lets the value be saved.
			pref.setSummary(index >= 0 && entries.length > index ? entries[index].toString().replaceAll("%", "%%") : "");
		}
		
		return true;
	}	
}
