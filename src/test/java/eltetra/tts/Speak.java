/*
 * Holds the steps the service tests reuse: a callback that gathers one utterance's audio and how
 * it ended, a setter for the data folder preference, binding the service, and speaking through its
 * binder interface. Calls go setDataFolder, then create and bind the service, then speak, then
 * await on the returned Utterance. The callback is registered under the same caller token that
 * speak passes, so events for that request reach it.
 */
package eltetra.tts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does Android's part in running the engine, under Robolectric. It points the data
 * folder preference at stubs/voices (or -Ddata=), creates and binds TtsService, speaks -Dtext in
 * -Dlanguage/-Dcountry and prints what came back. Run it with
 * mvn -q test -Dtest=Speak -Dtext="Good morning"
 */
@RunWith(RobolectricTestRunner.class)
public class Speak {

	/** Records one utterance as an app's TextToSpeech would see it. */
	static class Utterance extends ITextToSpeechCallback.Stub {
		/**
		 * Released by whichever of onSuccess, onStop or onError arrives first; a later call only
		 * overwrites end.
		 */
		final CountDownLatch ended = new CountDownLatch(1);
		final ByteArrayOutputStream audio = new ByteArrayOutputStream();
		/**
		 * volatile because callbacks arrive on the synthesis thread while the test thread reads
		 * these fields.
		 */
		volatile String end;
		volatile int sampleRate;

		private void end(String how) {
			end = how;
			ended.countDown();
		}

		public void onStart(String utteranceId) {}
		public void onSuccess(String utteranceId) { end("success"); }
		public void onStop(String utteranceId, boolean isStarted) { end("stopped"); }
		public void onError(String utteranceId, int errorCode) { end("error " + errorCode); }
		public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
			sampleRate = sampleRateInHz;
		}
		/**
		 * Appends each chunk in arrival order, so size() gives the total bytes received.
		 */
		public synchronized void onAudioAvailable(String utteranceId, byte[] audio) {
			this.audio.write(audio, 0, audio.length);
		}
		public void onRangeStart(String utteranceId, int start, int end, int frame) {}

		/** Waits for the end, idling the main looper while synthesis runs on its own thread. */
		String await() throws InterruptedException {
			// Up to 600 waits of 50 ms, about 30 seconds, idling the main looper between them so
			// work posted there can run; returns null if no end arrives in time.
			for (int i = 0; i < 600 && !ended.await(50, TimeUnit.MILLISECONDS); i++)
				shadowOf(Looper.getMainLooper()).idle();
			return end;
		}
	}

	/**
	 * One fixed caller token, so setCallback and speak name the same client.
	 */
	static final IBinder caller = new Binder();

	static void setDataFolder(String path) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.path_key), path).commit();
	}

	static ITextToSpeechService bind(ServiceController<TtsService> controller) {
		// In the same process asInterface returns the service's own stub, so calls through it run
		// directly without a transaction.
		IBinder binder = controller.get().onBind(new Intent("android.intent.action.TTS_SERVICE"));
		return ITextToSpeechService.Stub.asInterface(binder);
	}

	static Utterance speak(ITextToSpeechService service, String text, String language, String country) throws Exception {
		Utterance utterance = new Utterance();
		// The callback is registered before speak so the first events of this request reach it.
		service.setCallback(caller, utterance);
		Bundle params = new Bundle();
		params.putString(TextToSpeech.Engine.KEY_PARAM_LANGUAGE, language);
		params.putString(TextToSpeech.Engine.KEY_PARAM_COUNTRY, country);
		// QUEUE_FLUSH drops anything still queued, so each call speaks its text alone.
		service.speak(caller, text, TextToSpeech.QUEUE_FLUSH, params, "utterance");
		return utterance;
	}

	@Test
	public void speak() throws Exception {
		// -Ddata overrides the stubs/voices default and is made absolute before being stored.
		setDataFolder(new File(System.getProperty("data", "stubs/voices")).getAbsolutePath());
		ServiceController<TtsService> controller = Robolectric.buildService(TtsService.class).create();
		ITextToSpeechService service = bind(controller);
		System.out.println("voices: " + Arrays.toString(TtsService.getAvailableVoices()));

		Utterance utterance = speak(service, System.getProperty("text", "Good morning"),
				System.getProperty("language", "eng"), System.getProperty("country", "USA"));
		String end = utterance.await();
		System.out.println("language: " + Arrays.toString(service.getLanguage()));
		System.out.println("sample rate: " + utterance.sampleRate);
		System.out.println("audio bytes: " + utterance.audio.size());
		System.out.println("ended: " + end);
		controller.destroy();
	}
}
