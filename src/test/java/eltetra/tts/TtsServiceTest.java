/*
 * Tests TtsService directly and through its binder: voice loading from the data folder, speaking,
 * language queries, stored voice choices, stopping, and reloading on a media-mount broadcast. Each
 * test writes voice files into a temporary folder and points the data folder preference at it
 * before the service is created, and the controller kept in a field is destroyed after each test.
 * Speaking goes through Speak's helpers and waits on an Utterance, while the stop test runs
 * onSynthesizeText on its own thread with a callback that holds the first audio piece.
 */
package eltetra.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private ServiceController<TtsService> controller;

	/** A data folder holding the given voices, each with the detail "detail of NAME". */
	static File voiceFolder(TemporaryFolder temporary, String... voices) throws Exception {
		// Each call makes a new folder, so voices from an earlier call in the same test are not
		// seen.
		File folder = temporary.newFolder();
		for (String voice : voices)
			Files.writeString(new File(folder, voice + ".voice").toPath(), "detail of " + voice + "\n");
		// Also stores the folder as the data path preference, which the service and the settings
		// screen read.
		Speak.setDataFolder(folder.getAbsolutePath());
		return folder;
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Voices must be written before create; the controller is kept so destroy runs after the test.
	 */
	private TtsService start(String... voices) throws Exception {
		voiceFolder(temporary, voices);
		controller = Robolectric.buildService(TtsService.class).create();
		return controller.get();
	}

	@After
	public void destroy() {
		// Null when a test never created the service.
		if (controller != null)
			controller.destroy();
	}

	@Test
	public void startListsVoicesWithTheirGroupsAndDetails() throws Exception {
		File folder = voiceFolder(temporary, "eng-USA-anna", "eng-USA-tom2", "deu-DEU-hans");
		// A file without the .voice ending must be ignored.
		Files.writeString(new File(folder, "notes.txt").toPath(), "not a voice");
		controller = Robolectric.buildService(TtsService.class).create();

		// Voices plus their language and language-country groups, sorted; tom2 also adds an
		// eng-USA-tom entry.
		assertArrayEquals(new String[] { "deu", "deu-DEU", "deu-DEU-hans", "eng", "eng-USA", "eng-USA-anna",
				"eng-USA-tom", "eng-USA-tom2" }, TtsService.getAvailableVoices());
		// Details are keyed by the name after language and country, one per voice file, so three
		// files give three entries.
		assertEquals("detail of eng-USA-tom2", TtsService.voiceDetails.get("tom2"));
		assertEquals(3, TtsService.voiceDetails.size());
	}

	@Test
	public void speakSendsAudioAndFailsForAnUnsupportedLanguage() throws Exception {
		start("eng-USA-anna");
		ITextToSpeechService service = Speak.bind(controller);

		Speak.Utterance spoken = Speak.speak(service, "Hi there", "eng", "USA");
		assertEquals("success", spoken.await());
		assertEquals(16000, spoken.sampleRate);
		assertTrue(spoken.audio.size() > 0);

		// fra-FRA has no voice, so the request ends with an error and no audio.
		Speak.Utterance unsupported = Speak.speak(service, "Bonjour", "fra", "FRA");
		assertTrue(unsupported.await().startsWith("error"));
		assertEquals(0, unsupported.audio.size());
	}

	/**
	 * Reads 16-bit little-endian samples: the low byte is masked to 0..255 and the high byte keeps
	 * its sign, so bytes 0x00 0x80 give -32768, a magnitude of 32768; a trailing odd byte is
	 * skipped.
	 */
	private static int peak(byte[] audio) {
		int peak = 0;
		for (int i = 0; i + 1 < audio.length; i += 2)
			peak = Math.max(peak, Math.abs((short) ((audio[i] & 0xff) | (audio[i + 1] << 8))));
		return peak;
	}

	@Test
	public void preferencesChangedWhileRunningTakeEffect() throws Exception {
		TtsService tts = start("eng-USA-anna");
		ITextToSpeechService service = Speak.bind(controller);
		Speak.Utterance before = Speak.speak(service, "abcd", "eng", "USA");
		before.await();

		// Clears earlier log entries so only the second utterance's logging is checked.
		ShadowLog.clear();
		preferences().edit().putFloat(tts.getString(R.string.rate_key), 200)
				.putFloat(tts.getString(R.string.volume_key), 20)
				.putBoolean(tts.getString(R.string.log_text_key), true).commit();
		Speak.Utterance after = Speak.speak(service, "abcd", "eng", "USA");
		after.await();

		// Rate 200 is expected to give exactly half the bytes, integer division included.
		assertEquals(before.audio.size() / 2, after.audio.size());
		// Volume 20 must bring the peak below a third of the earlier one.
		assertTrue(peak(after.audio.toByteArray()) * 3 < peak(before.audio.toByteArray()));
		assertTrue(logged("abcd"));
		// The text is also logged as hex codes, each followed by a space: "abcd" becomes "61 62 63
		// 64 ".
		assertTrue(logged("61 62 63 64 "));

		ShadowLog.clear();
		// Turning logging off takes effect on the next utterance without restarting the service.
		preferences().edit().putBoolean(tts.getString(R.string.log_text_key), false).commit();
		Speak.speak(service, "quiet", "eng", "USA").await();
		assertFalse(logged("quiet"));
	}

	/**
	 * Matches whole messages at VERBOSE level under the service's log tag.
	 */
	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("VTTS_TtsService").stream()
				.anyMatch(item -> item.type == Log.VERBOSE && message.equals(item.msg));
	}

	@Test
	public void languageQueriesAnswerFromTheVoicesAndMapVariants() throws Exception {
		// The file name anna-x is queried below as variant anna_x.
		TtsService tts = start("eng-USA-anna-x", "eng-GBR-kate");

		// Matching variant gives LANG_COUNTRY_VAR_AVAILABLE; a known country but other variant
		// gives LANG_COUNTRY_AVAILABLE; a known language only gives LANG_AVAILABLE; an unknown
		// language gives LANG_NOT_SUPPORTED.
		assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, tts.onIsLanguageAvailable("eng", "USA", "anna_x"));
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, tts.onIsLanguageAvailable("eng", "GBR", "anna_x"));
		assertEquals(TextToSpeech.LANG_AVAILABLE, tts.onIsLanguageAvailable("eng", "CAN", ""));
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, tts.onIsLanguageAvailable("deu", "DEU", ""));

		assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, tts.onLoadLanguage("eng", "USA", "anna_x"));
		assertArrayEquals(new String[] { "eng", "USA", "anna_x" }, tts.onGetLanguage());
		// A failed load keeps the language loaded before it.
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, tts.onLoadLanguage("deu", "DEU", ""));
		assertArrayEquals(new String[] { "eng", "USA", "anna_x" }, tts.onGetLanguage());
	}

	@Test
	public void preferredVoiceIsLoadedAndCappedAndRemovedWhenGone() throws Exception {
		// Stored choices per group: the eng-USA one names an existing voice, the eng one a voice
		// that does not exist.
		preferences().edit().putString("eng-USA", "eng-USA-tom2").putString("eng", "eng-GBR-gone").commit();
		TtsService tts = start("eng-USA-anna", "eng-USA-tom2", "eng-GBR-kate");

		// Starting the service removes the choice naming the missing voice.
		assertFalse(preferences().contains("eng"));
		// The result stays LANG_COUNTRY_AVAILABLE, since no variant was asked for, while the
		// stored voice tom2 is the one loaded.
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, tts.onLoadLanguage("eng", "USA", ""));
		assertEquals("tom2", tts.onGetLanguage()[2]);

		preferences().edit().putString("eng", "eng-GBR-kate").commit();
		// A language-only request loads the stored eng voice kate and reports its country GBR,
		// while still returning LANG_AVAILABLE.
		assertEquals(TextToSpeech.LANG_AVAILABLE, tts.onLoadLanguage("eng", "", ""));
		assertArrayEquals(new String[] { "eng", "GBR", "kate" }, tts.onGetLanguage());
	}

	/** Counts the audio it is given; its first piece waits until the test lets it go on. */
	static class HeldCallback implements SynthesisCallback {
		final CountDownLatch firstAudio = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		volatile int pieces;

		public int getMaxBufferSize() { return 1024; }
		public int start(int sampleRateInHz, int audioFormat, int channelCount) { return 0; }
		/**
		 * Runs on the synthesis thread: counts the piece, signals the test, then blocks until
		 * released; an interrupt returns ERROR.
		 */
		public int audioAvailable(byte[] buffer, int offset, int length) {
			pieces++;
			firstAudio.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				return TextToSpeech.ERROR;
			}
			return 0;
		}
		public int done() { return 0; }
		public void error() {}
		public void error(int errorCode) {}
		/**
		 * Started once any piece has arrived; never reports finished.
		 */
		public boolean hasStarted() { return pieces > 0; }
		public boolean hasFinished() { return false; }
		public void rangeStart(int markerInFrames, int start, int end) {}
	}

	@Test
	public void stopEndsARunningSynthesisEarly() throws Exception {
		TtsService tts = start("eng-USA-anna");
		// The text is long so synthesis is still producing audio when the stop arrives.
		SynthesisRequest request = new SynthesisRequest("a long text to speak ".repeat(50), new Bundle());
		// setLanguage and setSpeechRate are not public, so reflection fills in what the framework
		// would set.
		Method setLanguage = SynthesisRequest.class.getDeclaredMethod("setLanguage", String.class, String.class, String.class);
		setLanguage.setAccessible(true);
		setLanguage.invoke(request, "eng", "USA", "");
		Method setSpeechRate = SynthesisRequest.class.getDeclaredMethod("setSpeechRate", int.class);
		setSpeechRate.setAccessible(true);
		setSpeechRate.invoke(request, 100);

		HeldCallback callback = new HeldCallback();
		Thread synthesis = new Thread(() -> tts.onSynthesizeText(request, callback));
		synthesis.start();
		// Waits until the first piece is held, so onStop lands in the middle of synthesis.
		assertTrue(callback.firstAudio.await(10, TimeUnit.SECONDS));
		tts.onStop();
		// Releasing only after onStop lets the synthesis thread see the stop before it would send
		// a second piece.
		callback.release.countDown();
		synthesis.join(10000);

		assertFalse(synthesis.isAlive());
		// Exactly the held piece was delivered, so the stop ended synthesis before any further
		// audio.
		assertEquals(1, callback.pieces);
	}

	@Test
	public void mediaMountReplacesTheEngineAndReloadsVoices() throws Exception {
		TtsService tts = start("eng-USA-anna");
		// Kept to check afterwards that it was replaced and no longer answers.
		SynthesisProxy old = tts.synthesisProxy;
		File folder = new File(tts.dataPath);
		// A new voice is written before the broadcast, so the reload must pick it up.
		Files.writeString(new File(folder, "deu-DEU-hans.voice").toPath(), "male\n");

		// The broadcast carries the data folder as its URI; idling delivers it to the service's
		// receiver.
		tts.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder)));
		shadowOf(Looper.getMainLooper()).idle();

		assertNotSame(old, tts.synthesisProxy);
		assertTrue(Arrays.asList(TtsService.getAvailableVoices()).contains("deu-DEU-hans"));
		assertEquals("male", TtsService.voiceDetails.get("hans"));
		// The old proxy returns null for its languages after being replaced.
		assertNull(old.getAvailableLanguages());
	}
}
