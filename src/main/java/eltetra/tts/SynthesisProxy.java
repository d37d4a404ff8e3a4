/*
 * Loads a native library by name and creates the engine in it, then passes property, language,
 * synthesis and stop calls on to native methods.
 */
package eltetra.tts;

import android.speech.tts.SynthesisCallback;
import android.util.Log;

/**
 * Wraps the native engine; data holds the engine handle, which the native side sets.
 */
public class SynthesisProxy {

	private int data = 0;

	SynthesisProxy(String library, String initParameters) {
		try {
			System.loadLibrary(library);
			create(initParameters);
		} catch (Throwable e) {
			Log.e("VTTS_SynthesisProxy",
					String.format("Library \"%s\" failed to load.\n%s", library,
							e.getMessage()));
		}
	}

	private final native int create(String initParameters);

	/**
	 * Volume and rate both go through this single call, under keys 2 and 3 respectively.
	 */
	private final native int setProperty(int key, int value);

	final int setVolume(int volume) {
		return setProperty(2, volume);
	}

	final int setRate(int rate) {
		return setProperty(3, rate);
	}

	final native int destroy();

	@Override
	protected void finalize() throws Throwable {
		try {
			destroy();
		} finally {
			super.finalize();
		}
	}

	final native String getAvailableLanguages();

	final native String[] getLanguage();

	final native String getVoiceDetail(String language);

	final native int isLanguageAvailable(String language, String country,
			String variant);

	final native int loadLanguage(String language, String country,
			String variant);

	final native int synthesizeText(String text,
			SynthesisCallback callback);

	final native int stop();
}
