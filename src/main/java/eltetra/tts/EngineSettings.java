/*
 * A settings screen that first fills in default preference values. On Honeycomb and later it shows
 * the preference fragment. On older releases it inflates the preferences directly and drops the
 * language entry.
 */
package eltetra.tts;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class EngineSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.v("VTTS_EngineSettings", "onCreate()");
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// With fragments, the screen that also lists the voices of each language is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new TtsPreferenceFragment()).commit();
			return;
		}
		// When the inflated screen contains a language preference, it is removed, so older
		// releases show only the other settings.
		addPreferencesFromResource(R.xml.preferences);
		Preference languagePreference = this.findPreference(this
				.getString(R.string.pref_language_key));
		if (languagePreference != null)
			this.getPreferenceScreen().removePreference(languagePreference);
	}
}
