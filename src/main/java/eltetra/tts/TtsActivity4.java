/*
 * Returns the default voice list, kept in shared preferences as one space-separated string.
 */
package eltetra.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class TtsActivity4 {
	@SuppressWarnings("unused")
	private static final String LOGTAG = "VTTS EltetraActivity";
	static ArrayList<String> GetAvailableVoices4X(Context context) {
		// Passing false applies the XML defaults only if they have not been applied before.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String str = sharedPreferences.getString(
				context.getString(R.string.default_voices_key), 
				context.getString(R.string.dataPath));
		// The list is split on single spaces, so consecutive spaces produce empty entries.
		return new ArrayList<String>(Arrays.asList(str.split(" ")));
	}
}
