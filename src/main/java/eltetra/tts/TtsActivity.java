/*
 * Answers the platform's check-voice-data and get-sample-text intents, then finishes. For the
 * voice check it loads the proxy library and builds engine arguments from preferences. It then
 * asks the native side for a space-separated voice list and expands each voice into several lookup
 * names, returned sorted.
 */
package eltetra.tts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.TreeSet;

public class TtsActivity extends Activity {

	private final native String getAvailableLanguages(String initParameters);

	/**
	 * Builds the engine argument string from the library path under the app's data folder and from
	 * the stored data path, which defaults to external storage plus a resource suffix. Before Ice
	 * Cream Sandwich it appends volume, rate and the log flag; a stored volume of 80.4 becomes
	 * "volume=80", and a true log flag becomes "logText=1".
	 */
	public static String buildInitArgs(Context ctx) {
		// Seeds unset preferences from the XML defaults without overwriting values already stored.
		PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + ctx.getString(R.string.path_value);
		String path = prefs.getString(ctx.getString(R.string.path_key),
				defaultPath);
		String libraryPath = String.format("%s/lib/lib%s.so", ctx.getApplicationInfo().dataDir, ctx.getString(R.string.library));
		String args = String.format("library=%s dataPath=%s", libraryPath, path);

		// Add parameters set via preferences
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int volume = Math.round(prefs.getFloat(ctx.getString(R.string.volume_key), Float.parseFloat(ctx.getString(R.string.volume_value))));
			int rate = Math.round(prefs.getFloat(ctx.getString(R.string.rate_key), Float.parseFloat(ctx.getString(R.string.rate_value))));
			boolean logText = prefs.getBoolean(ctx.getString(R.string.log_text_key), false);
			args += String.format(" volume=%d rate=%d logText=%d", volume, rate, logText ? 1 : 0);
		}
		return args;
	}

	private void sendSampleText() {
		Intent returnData = new Intent();
		String text = this.getString(R.string.sampleText);
		returnData.putExtra("sampleText", text);
		setResult(TextToSpeech.LANG_AVAILABLE, returnData);
	}

	private void sendAvailableVoices() {
		Intent returnData = new Intent();
		ArrayList<String> available = getAvailableVoices();
		ArrayList<String> unavailable = new ArrayList<String>();
		returnData.putStringArrayListExtra("availableVoices", available);
		returnData.putStringArrayListExtra("unavailableVoices", unavailable);
		// Any voice at all counts as a pass, and the unavailable list is always sent empty.
		int result = available.size() > 0 ? TextToSpeech.Engine.CHECK_VOICE_DATA_PASS : TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL;
		setResult(result, returnData);
	}

	private ArrayList<String> getAvailableVoices()
	{
		ArrayList<String> result;
		
		// The native getAvailableLanguages of this class needs the proxy library loaded first.
		System.loadLibrary(getString(R.string.proxy));
		String initParameters = buildInitArgs(this);
		String availableLanguages = getAvailableLanguages(initParameters);
		if (availableLanguages == null) result = new ArrayList<String>();
		else {
			// The TreeSet merges prefixes shared by several voices and returns the names sorted.
			TreeSet<String> set = new TreeSet<String>();
			String[] voices = availableLanguages.split(" ");
			for(String voice: voices){
				// For a token "aaa-bbb-cc1", code is "cc1", and the set gains "aaa", "aaa-bbb",
				// "aaa-bbb-cc" and "aaa-bbb-cc1".
				String code = voice.substring(8).replace('-', '_');

				set.add(voice.substring(0, 3)); // 3 chars only
				set.add(voice.substring(0, 7));	// 7 chars only

				if (Character.isDigit(code.charAt(code.length()-1)))
					set.add(voice.substring(0, 8) + code.substring(0, code.length()-1)); // strip trailing digit

				set.add(voice.substring(0, 8) + code);
			}
			result = new ArrayList<String>(set);
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		String action = intent.getAction();
		if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(action))
			sendAvailableVoices();
		else if (TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT.equals(action))
			sendSampleText();
		// finish runs for every action, so an intent that matches neither case returns without a
		// result being set here.
		finish();
	}
}
